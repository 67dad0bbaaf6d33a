/*
 * Runs a winter skating session for grandma. doStart loads the skate sounds, picks a loop count,
 * and either starts at node 18 when already skating or walks there first; it then queues
 * skates/start. Each onUpdate queues one random skating loop until the count is reached. After
 * that it queues skates/end, a walk to node 2, a reset and the finish actions. The SkateHelper is
 * built lazily on the scene arena and shared by every skate action.
 */
package village.grandma

import app.actions.ArenaTarget
import app.actions.FinishAction
import app.pig.scene.PigSceneActor
import app.util.RandomPicker
import movement.ApproachTask
import game.skate.SkateHelper
import village.actions.ResetAction
import kotlin.random.Random
import kotlin.random.nextInt

class GrandmaIceSkatingScript : GrandmaBase("grandma_ice_skating") {

     companion object {
        private val skateAnims = ("skates/skating skates/skating2 skates/skating3").split(' ').toTypedArray()
    }

    init {
        enableSkate(true)
    }

    private var loopsDone = 0
    private var loopTarget = 0

    override fun canSkate(): Boolean {
        return !skaterState.isEmpty() && season == "winter"
    }

    override fun canPlayAnim(baseAnim: String): Boolean {
        return false
    }

    private fun createSkater(): SkateHelper {
        return SkateHelper(scene.arena)
    }

    val skater: SkateHelper by lazy {
        createSkater()
    }

    override fun onUpdate() {
        if (loopsDone >= loopTarget) {

            if (!character.isSpawned) {
                // When character is not spawned, a pig actor is attached half of the time before
                // she leaves.
                if (Random.nextFloat() < 0.5f) {
                    character.attach(PigSceneActor())
                }
            }

            playAnim(SkateHelper.SkateAction(skater, "skates/end"))

            setTarget(ApproachTask(ArenaTarget(2)))

            playAnim(ResetAction())
            playAnim(finishTask)
            playAnim(FinishAction())
            return
        }

        loopsDone++
        val anim = RandomPicker.pick(skateAnims)
        playAnim(SkateHelper.SkateAction(skater, anim))
    }

    override fun doFinish() {
        skater.preload()
    }

    override fun doStart() {
        skater.loadSounds()

        // The range is inclusive, so 8, 9 or 10 loops.
        loopTarget = Random.nextInt(8..10)
        grandma.setOverrideAnim("skater")

        if (isSkating(1)) {
            playAnimAt(18)

            direction = 2

        } else {

            setHeadVariation()
            setTarget(ApproachTask(ArenaTarget(18)))
        }

        playAnim(SkateHelper.SkateAction(skater, "skates/start"))

    }


}
