/*
 * Repeats sled rides. Each tick it starts one ride on a level and in the direction opposite to
 * grandpa's current facing, with both sharing this sequence's clock. A cancelled ride cancels the
 * whole sequence. When the sequence ends without being cancelled and grandma has no script, she
 * starts wandering with a fresh timer.
 */
package grandpa

import actions.Level
import village.grandma.GrandmaWanderScript
import map.VillageLevel
import app.Directions
import script.Script
import app.scene.RepeatingActivity
import village.VillageArena
import kotlin.random.Random

class GrandpaSledSequence : RepeatingActivity("ScriptGrandpaGrandmaSledSequence") {
    private var levelOverride: Level.ActorRuntime = Level.ActorRuntime.none()

    init {
        // Asks for at least four repeats, with a chance scale of 0.4.
        setMinRepeats(4)
        setChanceScale(0.4f)
    }

    private val villageArena: VillageArena
        get() = getScriptArena() as VillageArena

    override fun onTick() {
        // Every ride except the one started when completedRepeats is 1 is preceded by a 2000
        // pause.
        if (completedRepeats != 1) {
            pauseFor(2000L)
        }
        // An override other than none is cast to a level id. Otherwise the backyard is picked with
        // a 0.3 chance and the road the rest of the time.
        val b: VillageLevel.Id = if (levelOverride != Level.ActorRuntime.none()) levelOverride as VillageLevel.Id else {
            if (Random.nextFloat() < 0.3f) VillageLevel.Id.BACKYARD else VillageLevel.Id.ROAD
        }
        val p = SledRideActivity(b, Directions.opposite(villageArena.getGrandpa().getDirection()))
        p.setClock(getClock())
        addActivity(p) {
            // A cancelled ride cancels this sequence once; it is skipped if the sequence is
            // already cancelled.
            checkSledDone(this, it)
        }
    }

    override fun onFinish() {
        // Grandma gets a wander script only after a normal finish and only if she is not running
        // another script.
        if (!isCancelled && villageArena.getGrandma().getScript() == null) {
            villageArena.getGrandma().runScript(GrandmaWanderScript().apply {
                resetTimer()
            })
        }
        cleanUp()
    }

    fun setLevelOverride(v0: Level.ActorRuntime) {
        levelOverride = v0
    }

    private fun checkSledDone(u: GrandpaSledSequence, it: Script) {
        if (it.isCancelled) {
            if (u.isCancelled.not()) {
                u.cancel()
            }
        }
    }
}
