package header

import app.ui.PictureView
import conditions.ConditionsModel
import location.Location
import rs.core.event.Event
import rs.core.event.Signal
import text.FontStyle
import text.TextField

/**
 * The inspector under the time slider: the location's current conditions line and, while its
 * details are visible, the location name. [onStateChange] fires when the details are shown or
 * hidden, and the signal from [getOnLayout] with an [Event] after each layout pass.
 */
class HeaderPanel(private val location: Location) : PictureView() {
    val onStateChange = Signal()
    private val onLayout = Signal()
    private val conditions = ConditionsModel(location)
    private val conditionsLabel = TextField(FontStyle(16f))
    private val detailsLabel = TextField(FontStyle(13f))
    private var detailsVisible = true

    private val conditionsListener: (Any?) -> Unit = { update() }

    init {
        name = "inspector"
        addChild(conditionsLabel)
        addChild(detailsLabel)
        conditions.onChange.add(conditionsListener)
        location.onChange.add(conditionsListener)
        update()
    }

    fun getOnLayout(): Signal = onLayout

    fun isDetailsVisible(): Boolean = detailsVisible

    fun setDetailsVisible(value: Boolean) {
        if (detailsVisible == value) return
        detailsVisible = value
        detailsLabel.isVisible = value
        invalidate()
        onStateChange.dispatch(this)
    }

    fun setInspectorVisible(value: Boolean) = setDetailsVisible(value)

    /**
     * Lays the panel out now, when it is not laid out.
     */
    fun layout() = validate()

    private fun update() {
        conditionsLabel.setText(conditions.text)
        detailsLabel.setText(location.findInfo()?.name ?: "")
        invalidate()
    }

    override fun doLayout() {
        conditionsLabel.validate()
        conditionsLabel.x = 0f
        conditionsLabel.y = 0f
        var w = conditionsLabel.getWidth()
        var h = conditionsLabel.getHeight()
        if (detailsVisible && detailsLabel.getText().isNotEmpty()) {
            detailsLabel.validate()
            detailsLabel.x = 0f
            detailsLabel.y = h
            w = maxOf(w, detailsLabel.getWidth())
            h += detailsLabel.getHeight()
        }
        setMeasuredSize(w, h)
        onLayout.dispatch(Event())
    }

    override fun doBeforeChildrenDispose() {
        conditions.onChange.remove(conditionsListener)
        location.onChange.remove(conditionsListener)
        conditions.dispose()
        super.doBeforeChildrenDispose()
    }
}
