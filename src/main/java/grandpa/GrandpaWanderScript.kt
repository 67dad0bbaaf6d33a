/*
 * Drives grandpa's idle behaviour in the village scene by choosing what he does next from chained
 * random rolls. prepareScene either hands the bird's script host a far walk with a flight, which
 * restarts this script when it finishes, or calls pickNextScene. pickNextScene tries, in order, a
 * gift unwrap, short stage reactions and winter activities, a sled pull, and spot-based dog
 * scenes, and otherwise falls back to a random script. updateScript may start a UFO abduction, add
 * a helper actor while grandma is busy, or reset the timer. The actors come from getters on the
 * scene, and the spot helpers set grandpa's scriptProvider and goingActivity, which their
 * completion callbacks clear.
 */
package grandpa

import script.Script as ScriptTask
import app.dog.DogActor
import village.grandma.Grandma
import village.grandma.GrandmaCoffeeScript
import chance.Chance
import app.actors.BirdActor
import app.actors.FarWalkAction
import app.actors.FlyAction
import app.actions.ArenaTarget
import app.tasks.WaitTask
import game.skate.ActionCommand
import game.skate.WalkAnimations
import app.pets.scenes.DogStickPlayScene
import app.pets.scenes.PetChaseScene
import app.pets.scenes.PetScene
import app.dog.SpotType
import rs.core.p
import ufo.CowActor
import village.ufo.UfoScript

class GrandpaWanderScript : TimedSceneBase("grandpa_wander") {
    override fun prepareScene() {
        val script = scriptHost.script
        // keepCurrentScript is false only when the host's script is a FarWalkAction that has
        // finished. Any other script, or an unfinished walk, keeps it true.
        val keepCurrentScript = if (script is FarWalkAction) {
            !script.isFinished
        } else {
            true
        }
        // The flight branch runs only when the host's FarWalkAction has finished and a roll comes
        // in below 0.05. In every other case pickNextScene chooses the scene.
        if (Chance.next() < 0.05f && !keepCurrentScript) {
            scriptHost.resetScript()
            val host = scriptHost
            val walk = FarWalkAction()
            val fly = FlyAction()
            // The flight's exit target and its setup come before it is added as a command of the
            // walk.
            fly.exitRequested = scriptHost
            fly.setup()
            walk.addCommand(fly)
            // When the walk ends, runWanderScript receives the finished task and decides whether
            // grandpa gets a new wander script.
            host.playScript(walk) {
                runWanderScript(it)
            }
        } else {
            pickNextScene()
        }
    }

    /**
     * A new array of scene instances is built on each call. Scene classes that take an index
     * appear more than once with different numbers.
     */
    override fun getSubActivities(): Array<out WalkAnimations> =
        arrayOf(
            GrandpaWorkoutScene(0),
            GrandpaWorkoutScene(1),
            GrandpaWorkoutScene(2),
            GrandpaPullups(),
            GrandpaRunner(0),
            GrandpaRunner(3),
            GrandpaRunner(1),
            GrandpaRunner(2),
            GrandpaCoffeeScene(),
            GrandpaAppleTreeScene(),
            GrandpaWell(),
            GrandpaMowScene(),
            GrandpaWoodcutter(),
            GrandpaWander(),
            GrandpaWalk(),
            GrandpaMushrooms(),
            GrandpaShaman(),
            GrandpaSwing(0),
            GrandpaSwing(3),
            GrandpaSunbathe(),
            GrandpaSwimming(),
            GrandpaBike(),
            GoldenFishAction(),
            GrandpaFishingScene(),
            SkatingScene(),
            GrandpaSnowmanScene()
        )

    override fun updateScript() {
        // The threshold is a tenth of the UFO's abduction chance. For example, an abductionChance
        // of 0.5 gives a threshold of 0.05. The abduction also needs the scene to allow it and the
        // UFO not to be travelling.
        if (Chance.next() < ufoState.abductionChance() * 0.1f && scene.canAbduct(grandpa) && !ufoState.isTravelling) {
            ufoState.goingActivity = "ufoGrandpaAbduction"
            startUfoAbduction()
        } else if (scriptManager.isBusy()) {
            addHelperActor()
        } else {
            resetTimer()
        }
    }

    /**
     * Queues the wait for the UFO spawn animation, then the abduction script, then a callback that
     * stops grandpa, then two mini scenes in that order.
     */
    fun startUfoAbduction() {
        addTask(WaitTask(ufoState.spawnAnimation()))
        val script = UfoScript("ufoGrandpaAbduction")
        script.profile = "ufo/default"
        addCommand(script)
        queueCallback { stopActor(it) }
        playMiniScene("mini_scene/scratch_head")
        playMiniScene("reaction/nevermind")
        addHelperActor()
    }

    /**
     * The task argument is ignored, and grandpa is stopped whatever the task's state.
     */
    private fun stopActor(it: ScriptTask) {
        grandpa.stop()
    }

    /**
     * These getters read from scene on every access, so they always return the scene's current
     * objects and are never cached.
     */
    val ufoState: CowActor
        get() = scene.ufo

    private val scriptManager: Grandma
        get() = scene.grandma

    private val grandpa: GrandpaActor
        get() = actor as GrandpaActor

    private val spot: DogActor
        get() = scene.spotActor

    private val scriptHost: BirdActor
        get() = scene.bird

    /**
     * Returns an unwrap action only when the gift registry has a gift under grandpa's name.
     * Otherwise it returns null.
     */
    private fun createAction(): ArenaTarget? {
        val gift = scene.giftRegistry.findGift(grandpa.name)
        return if (gift != null) {
            GiftUnwrapScene.UnwrapGiftItem(grandpa, gift)
        } else {
            null
        }
    }

    private fun pickNextScene() {
        // When grandpa's village state is finished or his outro flag is set, only the timer starts
        // and no scene is picked.
        if (grandpa.villageState.isFinished || grandpa.outroQueue.flag()) {
            startTimer()
        } else {
            // Pending queue entries are flushed before a new choice is made.
            queue.flush()
            val action = createAction()
            // A gift unwrap has priority over every other choice, but only if its action reports
            // that it can apply.
            if (action != null && action.canApply()) {
                addCommand(ActionCommand(action))
                return
            } else if (!scriptManager.isBusy()) {
                val chance = Chance
                if (chance.next() < 0.05f) {
                    scene.sceneStage.playLook()
                    return
                }

                if (chance.next() < 0.05f) {
                    scene.sceneStage.playJump()
                    return
                }

                if (chance.next() < 0.05f) {
                    scene.sceneStage.playHug()
                    return
                }

                if (chance.next() < 0.05f) {
                    addCommand(GrandpaArtist(1))
                    return
                }

                if (season == "winter") {
                    // Skiing is five times as likely (0.5 against 0.1) while grandma's current
                    // script is a GrandmaCoffeeScript.
                    val x = if ((scriptManager.currentScript is GrandmaCoffeeScript)) {
                        0.5f
                    } else {
                        0.1f
                    }
                    if (chance.next() < x) {
                        addCommand(GrandpaSki())
                        return
                    }

                    // This drawing scene needs the pen bucket to be visible as well as a winning
                    // roll.
                    if (chance.next() < 0.1f && scene.pen.bucket.isVisible) {
                        addCommand(GrandpaArtist(2))
                        return
                    }

                    if (chance.next() < 0.1f) {
                        scene.sceneStage.playSneeze()
                        return
                    }

                    if (chance.next() < 0.1f) {
                        scene.sceneStage.playWave()
                        return
                    }

                    if (chance.next() < 0.1f) {
                        scene.sceneStage.playNap()
                        return
                    }

                    if (chance.next() < 0.1f) {
                        scene.sceneStage.playYawn()
                        return
                    }

                    if (chance.next() < 0.1f) {
                        addCommand(SledPullScene(scene.grandma))
                        return
                    }
                }
            }

            // grandpa pulls sled sometimes
            if (season == "winter" && !sledPullActor.isBusy()) {
                // This roll does not depend on grandma being busy. It needs only winter and a free
                // sledPullActor.
                val chance = Chance
                if (chance.next() < 0.1f) {
                    addCommand(SledPullScene(sledPullActor))
                    return
                }
            }

            val chance = Chance
            // Each else-if rolls its own number, so a later branch is reached only after every
            // earlier roll or condition has failed.
            if (chance.next() < 0.05f && grandpa.hasFlag) {
                queueActivity(grandpa.randomSequence)
            } else if (chance.next() < 0.05f && !sledPullActor.isBusy()) {
                queueActivity(GrandpaPigChase())
            } else if (chance.next() < 0.05f) {
                addCommand(GrandpaArtist(0))
            } else if (chance.next() < 0.02f && tryStartWatchScript() || chance.next() < 0.02f && tryStartAboveRoadScript() || chance.next() < 0.02f && tryStartLeisureScript()) {
                // a spot scene has been queued
            } else {
                // This is the fallback after all the rolls above. If pickRandomScript returns
                // null, only the timer starts.
                val next = pickRandomScript()
                if (next != null) {
                    p("Next script randomised for ${grandpa.name} id=${next.scriptId}")
                    // The exit target is set and one step is run before the script enters the
                    // activity queue.
                    next.exitRequested = queue
                    next.runStep()
                    queueActivity(next)
                } else {
                    startTimer()
                }
            }
        }
    }

    private fun tryStartLeisureScript(): Boolean {
        // Because && binds tighter than ||, ABOVE_ROAD and TREE spots always qualify. A BENCH spot
        // qualifies on a roll below 0.8 and a BACKYARD spot on a roll below 0.1.
        if ((spot.spotType == SpotType.ABOVE_ROAD || spot.spotType == SpotType.TREE || spot.spotType == SpotType.BENCH && Chance.next() < 0.8f || spot.spotType == SpotType.BACKYARD && Chance.next() < 0.1f)) {
            val x = PetScene(grandpa, spot)
            x.start()
            grandpa.scriptProvider = x
            // The scene has already started and been set as grandpa's scriptProvider before this
            // check. The action is queued only if the spot accepts the scene's target label.
            if (spot.canStartActivity(x.targetLabel)) {
                grandpa.goingActivity = x.targetLabel
                queueScript(ActionCommand(x.Action())) {
                    resetAfterLeisure(it)
                }
                return true
            }
        }
        return false
    }

    /**
     * Runs when the queued action completes. It stops grandpa's script and clears the provider set
     * when the scene started.
     */
    private fun resetAfterLeisure(it: ScriptTask) {
        grandpa.stopScript()
        grandpa.scriptProvider = null
    }

    private fun tryStartWatchScript(): Boolean {
        // ABOVE_ROAD always qualifies, TREE qualifies on a roll below 0.8 and BACKYARD on a roll
        // below 0.1. BENCH never qualifies here.
        if ((spot.spotType == SpotType.ABOVE_ROAD) || spot.spotType == SpotType.TREE && Chance.next() < 0.8f || spot.spotType == SpotType.BACKYARD && Chance.next() < 0.1f) {
            val x = DogStickPlayScene(grandpa, spot)
            x.start()
            grandpa.scriptProvider = x
            if (spot.canStartActivity(x.targetLabel)) {
                grandpa.goingActivity = x.targetLabel
                // The stick is shown only once the spot has accepted the activity.
                x.showStick()
                queueScript(ActionCommand(x.Action())) {
                    resetAfterWatch(it)
                }
                return true
            }
        }
        return false
    }

    private fun resetAfterWatch(it: ScriptTask) {
        grandpa.stopScript()
        grandpa.scriptProvider = null
    }

    private fun tryStartAboveRoadScript(): Boolean {
        // Only an ABOVE_ROAD spot can start the chase scene.
        if (spot.spotType == SpotType.ABOVE_ROAD) {
            val x = PetChaseScene(grandpa, spot)
            x.start()
            grandpa.scriptProvider = x
            if (spot.canStartActivity(x.targetLabel)) {
                grandpa.goingActivity = x.targetLabel
                queueScript(ActionCommand(x.Action())) {
                    resetAfterAboveRoad(it)
                }
                return true
            }
        }
        return false
    }

    private fun resetAfterAboveRoad(it: ScriptTask) {
        grandpa.stopScript()
        grandpa.scriptProvider = null
    }

    /**
     * Nothing happens if the walk task was cancelled or grandpa has been disposed. Otherwise
     * grandpa gets a fresh wander script, whose timer is reset after it starts running.
     */
    private fun runWanderScript(it: ScriptTask) {
        if (!it.isCancelled && !grandpa.isDisposed) {
            val x = GrandpaWanderScript()
            grandpa.runScript(x)
            x.resetTimer()
        }
    }

    companion object {
    }
}
