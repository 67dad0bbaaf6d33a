/*
 * Picks grandma's next activity by trying options in a fixed order, and each option that fits
 * schedules a task and returns: unwrapping a gift, cow milking, a tree scene, carrying the milk
 * bowl out or in, a winter walk, knitting, and finally a randomly picked script. Timestamps kept
 * in landscape info pace the milking and the bowl trips. When nothing fits, a timer is started
 * instead. onUpdate adds a helper actor while grandma is hidden and otherwise resets the timer.
 */
package village.grandma

import app.actions.ArenaTarget
import app.farm.GrandmaWanderState
import app.pets.scenes.MilkingScene
import app.pets.scenes.TreeScene
import app.script.Script
import app.spot.Spot
import app.tasks.ActivityScript
import app.tasks.ScriptTask
import app.time.UnitValue
import grandpa.GrandmaKnitScene
import grandpa.GrandpaActor
import grandpa.GrandpaSki
import grandpa.TimedSceneBase
import kotlin.random.Random
import rs.core.log

class GrandmaWanderScript : TimedSceneBase("grandma_wander") {

    private val _wanderState: GrandmaWanderState get() = scene.wanderState
    private val grandma: Grandma get() = actor as Grandma
    private val scriptController: GrandpaActor get() = scene.grandpaActor

    override fun prepareScene() {
        chooseNextScript()

    }

    private fun chooseNextScript(): Unit {
        // An idle helper skips every option and only starts the timer.
        if (grandma.helper.isIdle()) {
            startTimer()
            return
        }
        // Ends whatever the director is running before a new option is scheduled.
        director.finishCurrent()

        val gift = createGiftTask()
        if (gift != null && gift.canResolve()) {
            startActivity(ScriptTask(gift))
            return

        }
        val p = scene.milkBowlState
        val t = UnitValue.now()

        // Milking needs more than 43200000 since the stored cow_milking_timestamp, a wander scene
        // on this arena's level, and a wander state that is not busy.
        if (UnitValue.now() - grandmaActor.landscapeInfo.getTimestamp("cow_milking_timestamp") > 43200000L
            && _wanderState.sceneId == scene.arena.info.levelId && !_wanderState.isBusy()) {
            val k = MilkingScene(grandma, _wanderState)
            k.start()
            grandma.scriptProvider = k
            grandma.setStartActivity(k.activity)
            if (_wanderState.canStartActivity(k.activity)) {
                addCommand(k.MilkAction())
                return
            }
            else {
                // If the milking activity cannot start, grandma is stopped and the checks below
                // still run.
                grandma.stopActor()
            }
        }
        if (p.type == Spot.Type.TREE && Random.nextFloat() < 0.1f) {
            val t = TreeScene(grandma, p)
            grandma.scriptProvider = t
            if (p.canStartActivity(t.target)) {
                grandma.setStartActivity(t.target)
                val task = ScriptTask(t.TreeAction())
                task.onFinished {
                    clearCurrentAction(this, it)
                }
                queueCallback(task)
                return
            }
        }
        val x = scene.bowlState.isEmpty()
        // x is true when the bowl is empty. A non-empty bowl is taken out on one pass in five on
        // average, and the takeout time is stamped.
        if (!x && Random.nextFloat() < 0.2f) {
            grandma.landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            runTask(BowlCarryScript("take_out"))
            return
        }
        // Taking the bowl in needs it empty and not full, plus either more than 900000 since the
        // takeout stamp or no item in it. The stamp is then reset.
        if (x && !scene.bowlState.isFull() && (t - grandma.landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 900000L || !scene.bowlState.hasItem())) {
            grandma.landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
            runTask(BowlCarryScript("take_in"))
            return
        }

        if (this.locationName == "winter") {
            // The chances chain. With grandpa skiing, half the passes that reach this point walk.
            // Knitting below takes 10% of the rest, which is 5% overall.
            val chance = if (scriptController.currentScript is GrandpaSki) 0.5f else 0.1f
            if (Random.nextFloat() < chance) {
                val k = WalkAnimations()
                startActivity(k)
                return
            }
        }
        if (Random.nextFloat() < 0.1f) {
            val task = ScriptTask(GrandmaKnitScene.KnitBenchItem())
            task.setActivity("activity_knit")
            queueCallback(task)
            return
        }
        val nextScript = pickNextScript()
        if (nextScript == null) {
            startTimer()
            return
        }
        log("Grandma next script randomised id=${nextScript.scriptId}")
        nextScript.setGrandpa(director)
        nextScript.prepare()
        runTask(nextScript)

    }

    /**
     * Returns null when the gift state holds no gift under this actor's name.
     */
    private fun createGiftTask(): ArenaTarget? {

        val gift = scene.giftState.findGift(arenaActor.name)

        return if (gift != null) GiftUnwrapScript.GrandmaGiftItem(grandma, gift) else null
    }

    override fun getSubActivities(): Array<ActivityScript> {
        return arrayOf(
            GrandmaMilkBowlScript(),
            GrandmaCoffeeScript(),
            GrandmaYogaScript(),
            GrandmaIceSkatingScript()
        )
    }

    override fun onUpdate() {
        if (grandma.isHidden) {
            addHelperActor()
        }
        else {
            resetTimer()
        }
    }

    companion object {
        /**
         * Runs when the tree task finishes. It stops grandma and drops the tree scene as her
         * script provider.
         */
        private fun clearCurrentAction(script: GrandmaWanderScript, it: Script) {
            script.grandma.stopActor()
            script.grandma.scriptProvider = null
        }
    }
}
