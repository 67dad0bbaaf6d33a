/*
 * A test scene. It loads a hidden firewood actor into the arena layer, then on entry places
 * grandpa at waypoint 2 and runs idle, a slide out and back, and the finish, in that order. Ticks
 * do nothing.
 */
package grandpa

import app.actions.ArenaActor
import app.actions.FinishAction
import moves.IdleScript

class GrandpaTestScene : SlideSceneBase("grandpa_test") {
    private var iteration = 1

    override fun onEnter() {
        prepareActors()
        setupActors()
    }

    private fun setupActors() {
        val a = getGrandpa()
        a.setWorldPositionXZ(getWaypoints().point(2).position())
        addScript(IdleScript())
        addScript(getLevelInfoActor())
        addScript(FinishAction())
    }

    override fun onInit() {
        super.onInit()
        val actor = ArenaActor(getVillageArena())
        // Stays hidden after it is added to the layer.
        actor.setVisible(false)
        actor.setName("firewood")
        actor.setAtlasFolder("grandpa")
        actor.setSkeletonFolder("grandpa")
        actor.setSkeletonFiles(arrayOf("firewood.skel"))
        actor.setDefaultAnimation("animation")
        actor.setScale(1f)
        actor.whenLoaded {
            // The load callback can arrive after the arena was disposed; in that case the actor is
            // not added.
            if (!getScriptArena().isDisposed) {
                getScriptArena().getLayer().addChild(actor)
            }
        }
    }
    
    override fun onTick() {
        
    }

    fun getGrandpa(): GrandpaActor {
        // Throws ClassCastException if the script actor is not a GrandpaActor.
        return getScriptActor() as GrandpaActor
    }

    override fun onUpdate(tpf: Long) {
        super.onUpdate(tpf)
    }

    companion object {
    }
}
