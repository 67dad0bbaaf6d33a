package snow

import arena.ArenaLayer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * The layer of a scene the lying snow is drawn in: shown in winter only.
 */
class SnowLayer : ArenaLayer("snow") {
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
