/*
 * Runs grandpa's winter ice-fishing scene. onEnter either places him directly or walks him in with
 * the bucket and plays the setup animations. After that, each idle think queues one random task
 * (idle, sleep, a failed catch or a success) until elapsed time passes GoldenFishAction.chance,
 * when the exit sequence is queued. The inner tasks play animations on track 0, swap the fish,
 * garbage and glare attachments, and turn spine events into sounds. The six sounds are created in
 * onEnter and disposed in onDeactivate. A cat's interaction request sets a flag that keeps grandpa
 * asleep.
 */
package grandpa

import spine.actor.SpineActor
import village.cat.CatActor
import color.ColorUtils
import fx.Oscillator
import geom.Color
import geom.MathUtil
import geom.Vector2
import game.skate.WalkAnimations
import kotlin.random.Random
import movement.StandAction
import movement.WalkToAction
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script.ActorScript
import script.AnimationHelper
import app.actions.ArenaActor
import app.actions.FinishAction
import sound.SoundEffect
import tasks.ActorTask
import tasks.SpineAnimationTask

class GrandpaFishingScene : GrandpaActor2("grandpa_winter_fishing"), AnimationHelper.Listener<AnimationHelper.Event> {
    /**
     * Only a cat's interaction request sets this, and nothing here clears it. Once it is true,
     * every idle think that finds the sleep tag keeps grandpa sleeping.
     */
    private var interacted = false
    /**
     * Each of these lateinit sounds is assigned in onEnter; reading one earlier throws.
     */
    private lateinit var soundFloat: SoundEffect
    private lateinit var soundFishBucket: SoundEffect
    private lateinit var soundDrinkingCola: SoundEffect
    private lateinit var soundCan: SoundEffect
    private lateinit var soundFishTwitch: SoundEffect
    private lateinit var soundEeh: SoundEffect
    /**
     * A success animation sets this, and onUpdate reads it every frame to decide whether the
     * golden glow runs.
     */
    private var fishName = ""

    /**
     * Plays one named animation on track 0 and finishes when that track ends. Any extra setup
     * depends on the animation name.
     */
    inner class FishingAction(private val animationName: String) : ActorTask() {
        private val actionName = "action($animationName)"

        override fun onStart() {
            val entry = checkNotNull(getAnimationPlayer().startAnimation(0, animationName, false))
            when (animationName) {
                "fishing/winter/start" -> {
                    // The bucket stays out of the carried items until the finish animation ends.
                    getHuman().removeCarryItemByName("bucket")
                }
                "fishing/winter/success" -> {
                    val itemsMap = GoldenFishAction.dragonIds
                    fishName = itemsMap.random(Random)
                    val snd = soundFishTwitch
                    // The listener forwards spine events to playEventSound, handing it the twitch
                    // sound for "snd" events.
                    entry.setListener { state, type, trackEntry, name ->
                        playEventSound(this@GrandpaFishingScene, snd, state, type, trackEntry, name)
                    }

                    spineObject.setAttachment("fish", fishName)
                    // Only the first id in dragonIds also gets the alternate glare attachment.
                    if (fishName == itemsMap.first()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
            }
        }

        override fun onUpdate(e: Float) {
            // This branch runs only during a success with "gold_fish". Every other animation only
            // waits for its track to end.
            if (animationName == "fishing/winter/success" && fishName == "gold_fish") {
                // 185 frames at 30 fps
                val animTime = 185 / 30f
                val entry = checkNotNull(getArenaActor().getTracks()[0])
                val intensity = Oscillator.wave(getElapsedSeconds(), 60f, 0.5f)

                // Fish and glare get the landscape light, brightened by the pulsing intensity
                val landscapeBaseColor = ColorUtils.copy(spineObject.requestColorTransform())
                getLandscapeView().getContext().applyLight(landscapeBaseColor, getActor().getDistanceMeters(), "light")
                val addColor = ColorUtils.multiply(landscapeBaseColor, Color(1f, 1f, 1f, intensity))
                val satIntensity = entry.getTrackTime()
                // The fish and glare slots are re-tinted only until track time reaches 185/30 ≈
                // 6.17 s.
                if (satIntensity < animTime) {
                    val highlight = ColorUtils.multiply(addColor, Color(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", addColor, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", highlight, true)
                }

                // Golden tint added to the whole skeleton
                val pulse = MathUtil.progress(64 / 30f, 213 / 30f, satIntensity)
                val transform = spineObject.requestColorTransform()
                val alpha = intensity * pulse
                val rainbowColor = Color(1f, 0.9f, 0.3f, alpha * 0.5f)
                // Ground light is applied to the transform first, so the tint below is added on
                // top of the lit values.
                getLandscapeView().getContext().applyLight(transform, getActor().getDistanceMeters(), "ground")
                // Each channel gains the tint channel times its alpha. With intensity 1 and pulse
                // 1 the alpha is 0.5, so red gains 0.5, green 0.45 and blue 0.15.
                transform[0] += rainbowColor.getData()[0] * rainbowColor.getData()[3]
                transform[1] += rainbowColor.getData()[1] * rainbowColor.getData()[3]
                transform[2] += rainbowColor.getData()[2] * rainbowColor.getData()[3]
                spineObject.applyColorTransform()
            }
            // When track 0 ends the task finishes and onAnimationEnd runs.
            finishOnTrackEnd(0, e) { onAnimationEnd(this, this@GrandpaFishingScene) }
        }

        private fun playEventSound(
            scene: GrandpaFishingScene,
            sound: SoundEffect,
            state: SpineAnimationState,
            i: Int,
            entry: SpineTrackEntry,
            name: String
        ) {
            // Callbacks of any type other than 5 play nothing.
            if (i != 5) return

            when (name) {
                "snd" -> {
                    scene.getSoundPlayer().play(sound, panning = 2f)
                }

                "bucket" -> {
                    scene.getSoundPlayer().play(scene.soundFishBucket, panning = 4f)
                }

                "water_catch" -> {
                    scene.getSoundPlayer().play(scene.soundFloat, panning = 2f)
                }
            }
        }

        private fun onAnimationEnd(a: FishingAction, scene: GrandpaFishingScene) {
            if (a.animationName == "fishing/winter/finish") {
                // Only the finish animation gives the bucket back, using the same carry settings
                // as the walk-in in onEnter.
                scene.getHuman().addCarryItemWithDefaults(2, 2, "bucket", null, 0f, 1f, Vector2(0f, -40f))
            }
        }

        override fun getName(): String = actionName
    }

    inner class FishingFailAction(private val animationName: String) : SpineAnimationTask(animationName) {
        private val trackName = "fishingFail"

        override fun onStart() {
            super.onStart()
            // The cola variant always shows "cola". A plain fail picks a random id from
            // garbageIds.
            val index = if (animationName == "fishing/winter/fail_cola") "cola" else {
                GoldenFishAction.garbageIds.random(Random)
            }
            spineObject.setAttachment("garbage", index)
            val entry = getTrackEntry()
            // If the base task produced no track entry, no listener is set and the fail plays no
            // sounds.
            if (entry != null) {
                entry.setListener { state, type, trackEntry, eventName ->
                    playFailEventSound(this@GrandpaFishingScene, index, state, type, trackEntry, eventName)
                }
            }
        }

        override fun getName(): String = trackName

        private fun playFailEventSound(
            scene: GrandpaFishingScene,
            s: String,
            state: SpineAnimationState,
            i: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            if (i == 5) {
                when (eventName) {
                    "throw" -> {
                        scene.getSoundPlayer().play(scene.soundEeh, panning = 1f)
                    }

                    "drinking_cola" -> {
                        scene.getSoundPlayer().play(scene.soundDrinkingCola, panning = 2f)
                    }

                    "water_catch" -> {
                        scene.getSoundPlayer().play(scene.soundFloat, panning = 2f)
                    }
                }
            }
            // Type 2 callbacks add the can sound for "banka" or "cola", so the cola variant always
            // qualifies.
            if (i == 2 && (s == "banka" || s == "cola")) {
                scene.getSoundPlayer().play(scene.soundCan, panning = 1f)
            }
        }
    }

    inner class FishingSleepAction : SpineAnimationTask("fishing/winter/sleep/default") {
        private val animationName = "fishing/winter/sleep/default"

        override fun onStart() {
            // The snore starts before the base task starts the sleep animation.
            getSoundPlayer().playNamed("snore.ogg")
            super.onStart()
        }

        override fun getName(): String = animationName
    }

    override fun hasBaseAnimation(baseAnim: String): Boolean = false

    /**
     * Queues the exit in order: the finish animation (which returns the bucket), WalkToAction(2),
     * stand, the exit action, then FinishAction.
     */
    private fun addFishingActions() {
        add(FishingAction("fishing/winter/finish"))
        add(WalkToAction(2))
        add(StandAction())
        add(createExitAction())
        add(FinishAction())
    }

    /**
     * Removes the sleep tag before the wake-up animation, so later thinks no longer treat grandpa
     * as asleep.
     */
    private fun playSleepFinish() {
        getAnimationController().remove("fishing_sleep")
        playAnimation("fishing/winter/sleep/finish")
    }

    private fun attachBucket(g: ArenaActor, r: SpineActor) {
        // The loaded bucket is added to the landscape container only if the landscape is not yet
        // disposed.
        if (!getLandscape().isDisposed) {
            val container = getLandscape().getContainer()
            container.addChild(g)
        }
    }

    override fun isReadyToRun(): Boolean {
        // The scene runs only in winter with no precipitation.
        return !getWeather().hasPrecipitation() && getSeasonId() == "winter"
    }

    override fun onThinkIdle() {
        val r = Random

        // Once elapsed seconds exceed GoldenFishAction.chance, the fishing tag is dropped and the
        // exit queued instead of another round.
        if (getElapsedSeconds() > GoldenFishAction.chance) {
            getAnimationController().remove("fishing")
            addFishingActions()
        } else {
            // While the sleep tag is present, grandpa keeps sleeping on an 80% draw, or always
            // after a cat interaction. Otherwise he wakes and the same think goes on to pick a new
            // action.
            if (getAnimationController().contains("fishing_sleep")) {
                if (interacted || r.nextFloat() < 0.8f) {
                    add(FishingSleepAction())
                    return
                }
                playSleepFinish()
            }
            // Each nextFloat is a fresh draw, which gives these odds: idle 50%, sleep 0.5×0.3 =
            // 15%, fail 0.5×0.7×0.3 = 10.5% (cola 3.15%, plain 7.35%), and success 0.5×0.7×0.7 =
            // 24.5%.
            if (r.nextFloat() < 0.5f) {
                add(FishingAction("fishing/winter/idle"))
            } else if (r.nextFloat() < 0.3f) {
                startSleep()
            } else if (r.nextFloat() < 0.3f) {
                if (r.nextFloat() < 0.3f) {
                    add(FishingFailAction("fishing/winter/fail_cola"))
                } else add(FishingFailAction("fishing/winter/fail"))
            } else {
                add(FishingAction("fishing/winter/success"))
            }
        }
    }

    /**
     * Posts the tag that onThinkIdle and handleInteractionRequest check.
     */
    private fun startSleep() {
        getAnimationController().post(ActorScript.Tag("fishing_sleep"))
        playAnimation("fishing/winter/sleep/start")
    }

    /**
     * Builds a hidden bucket actor from the grandpa skeleton and atlas. It joins the scene only
     * once loading completes.
     */
    override fun onInitialize() {
        super.onInitialize()
        val bucketActor = ArenaActor(activateActor())
        bucketActor.setVisible(false)
        bucketActor.setName("bucket")
        bucketActor.setSkeletonDir("grandpa")
        bucketActor.setAtlasDir("grandpa")
        bucketActor.setSkeletonNames(arrayOf("bucket.skel"))
        bucketActor.setAnimationName("animation")
        bucketActor.setScale(1f)

        bucketActor.whenLoaded {
            attachBucket(bucketActor, it)
        }
    }

    /**
     * Disposes all six sounds from onEnter, so this must follow onEnter.
     */
    override fun onDeactivate() {
        getCarrier().removeCarryItemByName("bucket")
        soundDrinkingCola.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()
        soundFloat.dispose()
        soundFishTwitch.dispose()
        soundEeh.dispose()
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        val compactList = listOf(
            "fishing/winter/start",
            "fishing/winter/success",
            "fishing/winter/fail",
            "fishing/winter/fail_cola"
        )
        // The four listed animations cut in with zero transition. Every other pair uses the base
        // duration.
        return if (compactList.contains(next)) 0f else super.getTransitionDuration(cur, next)
    }

    override fun onAttach() {
        getAnimationController().subscribe("interaction_request", this)
    }

    override fun onDetach() {
        getAnimationController().unsubscribe(this)
    }

    override fun onEvent(e: AnimationHelper.Event) {
        handleInteractionRequest(e)
    }

    /**
     * Resets the garbage, fish and glare attachments before every queued task, and then the base
     * handling runs.
     */
    override fun onCommandQueued(v: ActorTask) {
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.onCommandQueued(v)
    }

    override fun onEnter() {
        soundFloat = getLandscape().getSoundManager().createSound("village/float.ogg")
        soundFloat.init()
        soundFishBucket = getLandscape().getSoundManager().createSound("village/fish_bucket.ogg")
        soundFishBucket.init()
        soundDrinkingCola = getLandscape().getSoundManager().createSound("village/drinking_cola.ogg")
        soundDrinkingCola.init()
        soundCan = getLandscape().getSoundManager().createSound("village/can.ogg")
        soundCan.init()
        soundFishTwitch = getLandscape().getSoundManager().createSound("village/fish_twitch_loop.ogg")
        soundFishTwitch.init()
        soundEeh = getLandscape().getSoundManager().createSound("village/eeh.ogg")
        soundEeh.init()

        // The fishing tag is posted before any task is queued. onThinkIdle removes it when the
        // session ends.
        getAnimationController().post(ActorScript.Tag("fishing"))

        // With flag 1 grandpa is placed with placeAt(40) facing direction 1. Otherwise he carries
        // the bucket, walks there and plays start, drill_hole and start_2 in that order.
        if (hasFlag(1)) {
            placeAt(40)
            setDirection(1)
        } else {
            getHuman().addCarryItemWithDefaults(2, 2, "bucket", null, 0f, 1f, Vector2(0f, -40f))
            prepareWalk()

            add(WalkToAction(40))
            add(WalkAnimations.WalkAction(1))
            add(FishingAction("fishing/winter/start"))
            add(FishingAction("fishing/winter/drill_hole"))
            add(FishingAction("fishing/winter/start_2"))
        }
    }

    fun handleInteractionRequest(event: AnimationHelper.Event) {
        if (event.getType() == "interaction_request") {
            // A null sender throws here. Senders that are not a CatActor are ignored.
            val cat = checkNotNull(event.getSender())
            if (cat is CatActor) {
                interacted = true
                // A cat request that arrives while no sleep tag is present fails this check and
                // throws IllegalStateException.
                check(getAnimationController().contains("fishing_sleep"))
                getAnimationController().post(AnimationHelper.Event("interaction_response", this, 1))
            }
        }
    }

    companion object
}
