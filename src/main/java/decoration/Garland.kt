package decoration

import app.landscape.tasks.AbstractLandscapeTask
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * A New Year garland clip found by [name] in the landscape: shown in winter, its bulbs (children
 * "bulb1".."bulbN") glowing at [brightness].
 */
class Garland(name: String) : AbstractLandscapeTask(name) {
    private var bulbCount = 0

    /**
     * The bulbs' opacity, 0 to 1.
     */
    var brightness = 1f

    /**
     * The width of the landscape the garland is laid out in, the layer it is drawn on, and how far
     * it swings (0 for a garland that hangs still).
     */
    var width = 0f
    var layer = 0
    var swingAmount = 0f

    fun setBulbCount(value: Int) {
        bulbCount = value
    }

    override fun doAttach() {
        update()
    }

    override fun doContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.seasonChanged) update()
    }

    private fun update() {
        val clip = displayObject as? DisplayObjectContainer ?: return
        clip.isVisible = getContext().season == "winter"
        for (i in 1..bulbCount) {
            clip.getChildByNameOrNull("bulb$i")?.setAlpha(brightness)
        }
    }
}
