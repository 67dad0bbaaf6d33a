/*
 * A blocking scene base that can put its actor at x 0 on the current level's ground and slide it
 * 200 units, then back by a reversed slide relative to where it stopped.
 */
package grandpa

import geom.Vector2
import map.LevelInfo
import map.current
import map.groundZ
import moves.SlideScript
import game.skate.WalkAnimations

abstract class SlideSceneBase(id: String) : WalkAnimations(id) {

    val levelInfo: LevelInfo
        get() = getVillageArena().getLevels().current()

    init {
        setBlocking(true)
    }

    protected fun setupSlide() {
        val v = Vector2(0f, levelInfo.groundZ())
        getScriptActor().setWorldPositionXZ(v)

        addScript(SlideScript(200f))
        // The return slide counts from the end of the first slide.
        val e = SlideScript(-200f)
        e.setReversed(true)
        e.setRelative(true)
        addScript(e)
    }

    /**
     * A script sliding the actor on the level's ground, 200 units and back.
     */
    protected fun getLevelInfoActor(): WalkAnimations = object : SlideSceneBase("slide") {
        override fun onEnter() {
            setupSlide()
        }
    }
}
