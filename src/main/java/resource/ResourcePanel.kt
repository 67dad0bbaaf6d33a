package resource

import app.ui.MapLayer
import conditions.ConditionsModel
import location.Location

/**
 * The title bar of the time slider: a button with the location's current conditions line. A
 * [fixed] panel spans the whole slider width; otherwise it takes the width of its text.
 */
class ResourcePanel(private val conditions: ConditionsModel, private val ownsConditions: Boolean) : MapLayer() {
    constructor(location: Location) : this(ConditionsModel(location), true)

    constructor(conditions: ConditionsModel) : this(conditions, false)

    var fixed = false

    private val conditionsListener: (Any?) -> Unit = { update() }

    init {
        name = "titleBar"
        conditions.onChange.add(conditionsListener)
        update()
    }

    private fun update() {
        label.setText(conditions.text)
        invalidate()
    }

    override fun doBeforeChildrenDispose() {
        conditions.onChange.remove(conditionsListener)
        if (ownsConditions) conditions.dispose()
        super.doBeforeChildrenDispose()
    }
}
