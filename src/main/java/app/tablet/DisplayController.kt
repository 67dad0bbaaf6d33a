/*
 * Builds a time slider whose title bar toggles whether an hour scale and the inspector panel show
 * under it. Tapping the title bar flips the expanded state and asks the screen for a new layout. A
 * change of the window's moment relabels the scale and invalidates it, so the next layout moves
 * the marker to the moment's hour. `init` adds both listeners and `dispose` removes them.
 */
package app.tablet

import app.ui.PictureView
import conditions.ConditionsModel
import header.HeaderPanel
import resource.ResourcePanel
import rs.core.time.Moment
import rs.lib.mp.pixi.Quad
import text.FontStyle
import text.TextField
import kotlin.math.floor

/**
 * The time slider with its conditions title bar, and the inspector under it. A tap on the title
 * bar expands or collapses the slider.
 */
class DisplayController(
    private val screen: MainScreen,
    titleBar: ResourcePanel,
    val sunBar: HeaderPanel
) {
    /**
     * Wraps the conditions model in a new `ResourcePanel`, which becomes the title bar.
     */
    constructor(screen: MainScreen, conditions: ConditionsModel, sunBar: HeaderPanel) :
        this(screen, ResourcePanel(conditions), sunBar)

    val timeSlider = TimeSlider(titleBar)

    val forecastPanel: TimeSlider
        get() = timeSlider

    val inspector: HeaderPanel
        get() = sunBar

    /**
     * Read through the screen's window on each access, not kept.
     */
    private val moment: Moment
        get() = screen.view.window.momentController.moment

    /**
     * Only invalidates the scale; the marker moves in the next `doLayout`, which reads the hour
     * again.
     */
    private val momentListener: (Any?) -> Unit = { timeSlider.content.update() }

    /**
     * The slider's height changes with its state, so the whole screen is laid out again, not just
     * the slider.
     */
    private val tapListener: (Any?) -> Unit = {
        timeSlider.setExpanded(!timeSlider.isExpanded())
        screen.requestLayout()
    }

    init {
        titleBar.onClick.add(tapListener)
        moment.onChange.add(momentListener)
        // Added after the title bar and content, so it draws above them; it is only placed and
        // shown while expanded.
        timeSlider.addChild(sunBar)
    }

    /**
     * Removes exactly the two listeners `init` added; `sunBar` stays a child of the slider.
     */
    fun dispose() {
        timeSlider.titleBar.onClick.remove(tapListener)
        moment.onChange.remove(momentListener)
    }

    /**
     * The slider: its title bar, then, while expanded, the day's hour scale with a marker at the
     * moment's hour, and the inspector under it.
     */
    inner class TimeSlider(val titleBar: ResourcePanel) : PictureView() {
        val content = TimeSliderContent()
        private var expanded = false
        private var sideMargin = 0

        init {
            name = "timeSlider"
            addChild(titleBar)
            addChild(content)
        }

        fun isExpanded(): Boolean = expanded

        fun setExpanded(value: Boolean) {
            if (expanded == value) return
            expanded = value
            invalidate()
        }

        /**
         * Back to the first state: collapsed, following the live time.
         */
        fun reset() {
            setExpanded(false)
            // Going live changes the moment, so `update` refreshes the labels and the scale for
            // the live time.
            screen.view.window.momentController.goLive()
            content.update()
        }

        fun setSideMargin(value: Int) {
            if (sideMargin == value) return
            sideMargin = value
            invalidate()
        }

        fun setHorizontalPadding(value: Int) = setSideMargin(value)

        override fun doLayout() {
            val w = getWidth()
            // Width between the margins, never negative: with `w` 400 and `sideMargin` 16 it is
            // 368.
            val inner = (w - 2 * sideMargin).coerceAtLeast(0f)
            // Only a fixed title bar is given the inner width; others get `NaN` for the width, as
            // both get for the height.
            titleBar.setSize(if (titleBar.fixed) inner else Float.NaN, Float.NaN)
            titleBar.validate()
            titleBar.x = sideMargin.toFloat()
            titleBar.y = 0f
            var y = titleBar.getHeight()
            // While collapsed both stay hidden and the measured height is the title bar's alone.
            content.isVisible = expanded
            sunBar.isVisible = expanded
            if (expanded) {
                content.setSize(inner, Float.NaN)
                content.validate()
                content.x = sideMargin.toFloat()
                content.y = y
                y += content.getHeight()
                // Validated without `setSize`, so the inspector keeps its own width.
                sunBar.validate()
                sunBar.x = sideMargin.toFloat()
                sunBar.y = y
                y += sunBar.getHeight()
            }
            // Heights add up: a 40 title bar, a 28 scale and a 50 inspector give 118.
            setMeasuredSize(w, y)
        }
    }

    /**
     * The hour scale of the day (0, 6, 12, 18, 24) with a marker at the moment's local hour.
     */
    inner class TimeSliderContent : PictureView() {
        private val track = Quad().apply { color = 0xffffff; alpha = 0.5f }
        private val marker = Quad().apply { color = 0xffffff }
        /**
         * Five labels, for hours 0, 6, 12, 18 and 24; their text is only set by `update`.
         */
        private val labels = (0..24 step 6).map { TextField(FontStyle(12f)) }
        private var labelsVisible = true

        init {
            name = "timeSliderContent"
            addChild(track)
            addChild(marker)
            labels.forEach { addChild(it) }
        }

        fun setLabelsVisible(value: Boolean) {
            if (labelsVisible == value) return
            labelsVisible = value
            invalidate()
        }

        /**
         * Sets the hour labels and moves the marker to the moment's hour.
         */
        fun update() {
            // Label `i` reads `i * 6` in two digits: "00", "06", "12", "18", "24".
            labels.forEachIndexed { i, label ->
                label.setText(String.format("%02d", i * 6))
            }
            invalidate()
        }

        override fun doLayout() {
            val w = getWidth()
            val trackHeight = 4f
            var y = 0f
            if (labelsVisible) {
                var labelHeight = 0f
                labels.forEachIndexed { i, label ->
                    label.isVisible = true
                    label.validate()
                    // Places a label at `(w - labelWidth) * i / 4`, so the first starts at 0 and
                    // the last ends at `w`: with `w` 400 and width 20, label 2 lands at 190.
                    label.x = floor(w * i / (labels.size - 1) - label.getWidth() * i / (labels.size - 1))
                    label.y = 0f
                    labelHeight = maxOf(labelHeight, label.getHeight())
                }
                y = labelHeight
            } else {
                labels.forEach { it.isVisible = false }
            }
            track.x = 0f
            // The track sits one track height below the labels. The 12-high marker starting at `y`
            // therefore overhangs the 4-high track by 4 above and below.
            track.y = y + trackHeight
            track.setSize(w, trackHeight)
            val hour = moment.getHour()
            marker.setSize(trackHeight * 2, trackHeight * 3)
            // Centres the 8-wide marker on the hour: with `w` 480 and hour 12 it is at 236.
            marker.x = floor(w * hour / 24f - trackHeight)
            marker.y = y
            setMeasuredSize(w, y + trackHeight * 3)
        }
    }
}
