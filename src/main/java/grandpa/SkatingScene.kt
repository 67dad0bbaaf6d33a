/*
 * Runs an ice-skating routine for the grandpa actor. onLoad preloads the skater, and onStart
 * dresses him and picks a routine of 8 to 10 moves; a "jump" action places him already mid-jump,
 * otherwise he first goes to point 18 and plays the start move. Each idle think then queues one
 * random move until the count is reached, then queues the end move, the walk out and finish, and
 * may start a pig script.
 */
package grandpa

import app.actions.FinishAction
import app.motion.StopAction
import app.motion.WalkToPointAction
import app.pig.scene.PigScene
import game.skate.SkateHelper
import rs.lib.mp.spine.SpineTrackEntry
import random.RandomUtil
import kotlin.random.Random
import kotlin.random.nextInt

class SkatingScene : GrandpaActor2("grandpa_ice_skating") {
    /**
     * Being lazy, activateActor is first called when onLoad preloads the skater.
     */
    val skater: SkateHelper by lazy { createSkater() }
    private var action: String? = null
    private var step = 0
    private var stepLimit = 0

    init {
        setWaiting(true)
    }

    private fun createSkater(): SkateHelper = SkateHelper(activateActor())

    override fun isWinter(): Boolean {
        return !getSceneContext().isSuspended() && getSceneName() == "winter"
    }

    override fun isBaseAnimationBlocked(baseAnim: String): Boolean = false

    override fun onThinkIdle() {
        // stepLimit stays zero until onStart sets it.
        if (step >= stepLimit) {
            val stage = getStage()
            // Starts the pig script only when the stage is free, with a 50% chance.
            if (!stage.isBusy() && Random.nextFloat() < 0.5f) {
                stage.runScript(PigScene())
            }
            queueAction(SkateHelper.SkateAction(skater, "skates/end"))
            queueAction(WalkToPointAction(2))
            queueAction(StopAction())
            queueAction(createLeaveAction())
            queueAction(FinishAction())
            return
        }
        step++
        val animation = RandomUtil.pick(SKATE_ANIMATIONS) as String
        queueAction(SkateHelper.SkateAction(skater, animation))
    }

    fun setAction(value: String?) {
        action = value
    }

    override fun onLoad() {
        skater.preload()
    }

    override fun onStart() {
        skater.loadSounds()
        stepLimit = Random.nextInt(8..10)
        getGrandpa().setClothing("cloth/sport2")
        // Set by setAction before onStart runs.
        if (action == "jump") {
            getAnimationPlayer().reset()
            val cell = getNavigation().getPoint(18).getLocation()
            // The spine object is placed 80 along x and 50 along z from point 18.
            getSpineObject().setWorldX(cell.getCoordinates()[0] + 80.0f)
            getSpineObject().setWorldZ(cell.getCoordinates()[1] + 50.0f)
            val entry: SpineTrackEntry? = getAnimationPlayer().setAnimation(0, "skates/lastochka", false)
            setDirection2(1)
            // Seeks to 220/30 ≈ 7.33 s so the jump starts part way through. checkNotNull throws if
            // setAnimation returned null.
            checkNotNull(entry).setTrackTime(220 / 30.0f)
        } else {
            if (hasFlag(1)) {
                queueMove(18)
                setDirection2(2)
            } else {
                startWalk()
                queueAction(WalkToPointAction(3))
                queueAction(WalkToPointAction(18))
            }
            queueCallback { getGrandpa().setDirection(1) }
            queueAction(SkateHelper.SkateAction(skater, "skates/start"))
        }
    }

    companion object {
        private val SKATE_ANIMATIONS = arrayOf("skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")
    }
}
