/*
 * Builds a column of two text layers, a precipitation label and a percentage, inside a Box that
 * starts hidden, and keeps it in step with the weather. Changes from the weather, the screen's
 * pause controller and the moment all lead to updateContent. That method decides visibility and,
 * only when visible, fills in both texts. removeListener detaches the same three sources.
 */
package app.tablet

import features.FeatureToggles
import locale.AppFlags
import layout.ColumnLayout
import platform.BuildFlags
import rs.core.event.EventData
import rs.core.event.EventListener
import app.ui.MapLayer
import rs.lib.mp.ui.Box
import rs.lib.mp.ui.Container
import text.NumberText

/**
 * Precipitation chance label with its percentage, hidden while no chance is known.
 */
class PrecipitationChanceView(private val screen: MainScreen) {
    private val chanceContainer: Box
    private val chanceLabel: MapLayer
    private val percentLabel: MapLayer
    /**
     * Kept in a field so removeListener can unsubscribe the same instance that was subscribed to
     * weather changes.
     */
    private val ignored: EventListener<EventData> = object : EventListener<EventData> {
        override fun onEvent(value: EventData) {
            refreshAfterChange(this@PrecipitationChanceView)
        }
    }

    init {
        val uiManager = screen.requireStage().getUiManager()
        val density = uiManager.getBaseUnit()
        val theme = uiManager.getTheme()
        val root = Container(ColumnLayout())

        val chanceLabelLayer = MapLayer()
        chanceLabelLayer.setName("RsButtonTransparent")
        chanceLabel = chanceLabelLayer
        chanceLabel.setInteractive(false)
        chanceLabel.initText()
        chanceLabel.setPaddingX(0f)
        // The large theme font is used unless the feature toggle turns it off, and the percent
        // label reuses the same choice.
        var labelFont = theme.getLargeFont()
        if (!FeatureToggles.isLargeFontEnabled()) {
            labelFont = theme.getSmallFont()
        }
        chanceLabel.getLabelStyle().setFont(labelFont)
        root.addChild(chanceLabel)

        val percentLabelLayer = MapLayer()
        percentLabelLayer.setName("RsButtonTransparent")
        percentLabel = percentLabelLayer
        percentLabel.initText()
        percentLabel.setPaddingX(0f)
        percentLabel.setPaddingY(0f)
        percentLabel.getLabelStyle().setFont(labelFont)
        root.addChild(percentLabel)

        val content = Box(root)
        content.name = "precipitationChance"
        content.setInteractive(false)
        content.setHandCursor(false)
        content.setVisible(false)
        // Margins scale with the UI base unit: a base unit of 2 gives a margin of 8 on each axis.
        val margin = density * 4f
        content.setMarginX(margin)
        content.setMarginY(margin)
        screen.getView().getContext().getWeather().onChange.subscribe(ignored)
        // The row is checked again when what hides it ends: the screen's pause or a live transition.
        screen.pauseController.onChange.add(::refresh)
        screen.getView().getContext().getMoment().onChange.add(::refresh)
        chanceContainer = content
        chanceContainer.setVisible(false)
        updateContent()
    }

    fun removeListener() {
        screen.getView().getContext().getWeather().onChange.unsubscribe(ignored)
        screen.pauseController.onChange.remove(::refresh)
        screen.getView().getContext().getMoment().onChange.remove(::refresh)
    }

    /** Container that holds both labels. */
    fun getChanceContainer(): Box {
        return chanceContainer
    }

    /** Updates visibility and content. */
    fun refresh() {
        updateContent()
    }

    private fun updateContent() {
        val view = screen.getView()
        val hour = view.getContext().getWeather().current.weather.precipitation
        // NaN marks an unknown chance and is the first reason for staying hidden.
        val value = if (hour.hasChance()) hour.chance else Float.NaN
        // Shown only when the chance is known, neither build flag is set, no live transition is
        // pending on the moment and no modal is open on the screen.
        val visible: Boolean = !java.lang.Float.isNaN(value) && !(BuildFlags.isSimplified || BuildFlags.isRestricted) && !view.getContext().getMoment().isLiveTransitionPending() && screen.getModalCount() == 0
        // The screen is invalidated only when visibility actually flips, not on every refresh.
        if (chanceContainer.isVisible() != visible) {
            chanceContainer.setVisible(visible)
            screen.invalidate()
        }
        if (!visible) return

        // Both "snowAndRain" and "rain" give the rain label; any other mode falls back to the
        // general key.
        val labelKey: String = when (hour.mode) {
            "snowAndRain", "rain" -> "Rain chance"
            "snow" -> "Snow chance"
            else -> "Precipitation chance"
        }
        val label = AppFlags.translate(labelKey)
        chanceLabel.setText(label)

        // The chance is a fraction, so 0.35 is passed to NumberText as 35 and followed by a
        // percent sign.
        val percentText = NumberText.format(value * 100) + "%"
        percentLabel.setText(percentText)
    }

    companion object {
        fun refreshAfterChange(view: PrecipitationChanceView) {
            view.updateContent()
        }
    }
}
