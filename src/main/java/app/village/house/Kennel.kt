/*
 * Sets up the kennel actor, drawn from the house atlas with its own skeleton and no tap handling.
 * Its skin comes from the village house's buildSkin, so it follows the same season and culture.
 * The skin is rebuilt whenever the day or culture changes while the kennel is loaded.
 */
package app.village.house

import app.actions.Arena
import app.actions.ArenaActor
import village.VillageArena
import yo.lib.mp.gl.landscape.context.CultureController

class Kennel(
    arena: Arena,
) : ArenaActor(arena) {
    /**
     * The cast throws ClassCastException if the kennel is placed in any other arena.
     */
    private val villageArena: VillageArena
        get() = getArena() as VillageArena

    init {
        setName("kennel")
        setAssetDir("animation")
        setSpineName("house")
        setAtlasName("house")
        setSkeletonFiles(arrayOf("kennel.skel"))
        setInteractive(false)
        setScale(0.78124994f)
    }

    override fun doLoad() {
        setVisible(true)
        refreshSkin()
        landscape.context.getDay().onChange.add(::onDayChange)
        landscape.context.getCultureController().getOnChange().add(::onCultureChange)
    }

    override fun doDispose() {
        if (isLoaded()) {
            landscape.context.getDay().onChange.remove(::onDayChange)
            landscape.context.getCultureController().getOnChange().unsubscribe(::onCultureChange)
        }
    }

    private fun onCultureChange(culture: CultureController) {
        refreshSkin()
    }

    private fun onDayChange() {
        refreshSkin()
    }

    private fun refreshSkin() {
        // buildSkin receives a Kennel and so uses the plain season skin folder.
        setSkin(villageArena.house.house.buildSkin(this))
        bounds.copyFrom(scaledBounds)
    }
}
