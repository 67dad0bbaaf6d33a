/*
 * Runs a UFO scene with a cat. prepareStart copies the cat's direction and decides by coin toss
 * whether the cat is abducted, claiming the cat's level flag if so. beginAbduction drives a
 * UfoScript and beginEnding drives an ActivityStarter. Both wait for tracks, play the start, loop
 * and then abduction or end clips, and finish by clearing tracks. AbductionStarter builds the
 * activity for the "catUfoAbduction" id.
 */
package village.cat

import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.actions.WaitExternalControlRelease
import app.tasks.WaitTrackTask
import kotlin.random.Random
import village.common.AnimalDirection
import village.motion.ActorMoveTask
import village.ufo.ActivityStarter
import village.ufo.Ufo
import village.ufo.UfoActivityBase
import village.ufo.UfoScript

class UfoAbductionActivity(ufo: Ufo, private val cat: Cat) :
    UfoActivityBase(ufo, cat) {
    /**
     * Set in prepareStart and read by both scripts, so prepareStart must run before either one
     * begins.
     */
    private var abducted = false

    private fun buildName(an: ArenaActor, id: String): String {
        // Clip paths depend on the actor: a Ufo gives for example "abduction/cat/start", a Cat
        // gives "scene/ufo/start", and any other actor throws.
        val ufo = if (an is Ufo) {
            "abduction/cat"
        } else if (an is Cat) {
            "scene/ufo"
        } else {
            throw IllegalStateException("Unexpected actor " + an.getName())
        }
        return ufo + "/" + id
    }

    override fun resetSpeed() {
        cat.animalSpeed = Float.NaN
        super.resetSpeed()
    }

    override fun prepareStart() {
        this.animal.direction = cat.direction

        abducted = Random.nextBoolean()

        if (abducted) {
            // check throws if the level flag is already set.
            check(!cat.getLevelFlag().get())
            cat.getLevelFlag().set(true)
        }
    }

    override fun beginAbduction(script: ScriptArenaActor) {
        require(script is UfoScript)
        val actor = script.getScriptActor()
        // Speed 1 is set once the first tracks finish. An abduction also adds EndTask with the
        // partner before the final callback.
        script.addTask(WaitTrackTask())
        script.queueCallback {
            cat.animalSpeed = 1.0f
        }
        script.playAnimation(buildName(actor, "start"))
        script.addTask(WaitTrackTask())
        script.playAnimation(buildName(actor, "loop"))
        script.addTask(WaitTrackTask())
        script.playAnimation(buildName(actor, if (abducted) "abduction" else "end"))
        if (abducted) {
            script.addTask(UfoActivityBase.EndTask("end", getPartner()))
        }

        script.queueCallback {
            script.getScriptActor().clearAllTracks()
            script.finish()
        }
    }

    override fun beginEnding(script: ScriptArenaActor) {
        require(script is ActivityStarter)
        val actor = script.getScriptActor()
        script.addTask(WaitTrackTask())
        script.playAnimation(buildName(actor, "start"))
        script.addTask(WaitTrackTask())
        script.playAnimation(buildName(actor, "loop"))
        script.addTask(WaitTrackTask())
        script.playAnimation(buildName(actor, if (abducted) "abduction" else "end"))

        // An abducted cat is made non-interactive, suspended and hidden, then the script waits for
        // external control to be released. Otherwise the cat faces opposite the actor's direction,
        // runs, is moved 6 times its scale along that direction (scale 0.5 gives 3), and keeps
        // moving.
        if (abducted) {
            script.queueCallback {
                cat.setInteractive(false)
                cat.setSuspended(true)
                cat.isVisible = false
            }
            script.queueScript(WaitExternalControlRelease())
        } else {
            script.queueCallback {
                cat.direction = AnimalDirection.opposite(actor.direction)
                cat.setGait("run")
                cat.setPaused(false)
                cat.worldX += cat.directionSign * 6.0f * cat.getScale()
                cat.animalSpeed = Float.NaN
            }
            val task = ActorMoveTask()
            task.setKeepMoving(true)
            script.addTask(task)
        }

        script.queueCallback {
            script.getScriptActor().clearAllTracks()
            script.finish()
        }
    }

    class AbductionStarter : ActivityStarter("catUfoAbduction") {
        override fun createActivity(): UfoAbductionActivity {
            // getArena() is passed as the Ufo, and the actor is cast to Cat, which throws for any
            // other actor.
            val ufo = this.getArena()
            val a = this.getActor()
            return UfoAbductionActivity(
                ufo, a as (Cat)
            )
        }
    }

    companion object
}
