package garland

import arena.ArenaLayer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * The New Year garland of a scene, the clip [name], [width] wide: shown in winter only.
 */
class GarlandActor(name: String) : ArenaLayer(name) {
    var width = 0f

    override fun doAttach() {
        super.doAttach()
        update()
    }

    override fun doContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.seasonChanged) update()
    }

    private fun update() {
        getContainer().isVisible = landscape.context.season == "winter"
    }
}
