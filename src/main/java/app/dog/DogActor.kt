/*
 * Drives a dog on the arena: the constructor fixes its skeleton, scale, speed cap and walk/run
 * transitions, and the Spine callbacks add tail and head clips on tracks 1 and 2 while track 0
 * carries the body move. onAnimationEvent reacts to track-0 events by picking those clips from the
 * happy flag, the head-stick level and the current move, then hands them to the running
 * ScriptArenaActor's animation player. playHeadTrack re-arms itself through a track listener, so
 * head clips keep chaining while walking. Clothing and dirt skins are rebuilt from the temperature
 * and season whenever the weather changes or the skin resets. The bone position round-trips
 * through the landscape info as JSON, and stage add and remove must stay paired for the weather
 * listener.
 */
package app.dog

import app.actions.RequestResult as ActivityResult
import app.actions.Arena
import app.actions.ScriptArenaActor
import app.actions.Level as LevelIds
import app.tasks.ScriptTask as Task
import motion.SpeedTask
import util.FrameNameGenerator as SequenceNames
import easing.Easing
import easing.Keyframe
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.MpLogger
import rs.core.json.getFloat
import rs.core.json.getString
import rs.core.json.putFloat
import rs.core.json.putString
import rs.core.severe
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import animation.AnimationParams
import animation.SpinePoint
import game.actor.ActorConfig
import game.actor.ActorTransition as Transition
import village.Animal
import village.Pose
import color.ColorUtils
import yo.lib.mp.model.landscape.LandscapeInfo

class DogActor(arena: Arena) : Animal(arena) {
    /**
     * Where a bone lies: an x position on a level, which toJson writes under the keys x and level
     * so that loadLandscapeInfo can read it back.
     */
    class BoneData(private val positionX: Float, val levelId: LevelIds.LevelId) {
        fun toJson(): JsonObject {
            // LinkedHashMap keeps x before level in the emitted object.
            val map = LinkedHashMap<String, JsonElement>()
            putFloat(map, "x", positionX)
            putString(map, "level", levelId.id)
            return JsonObject(map)
        }
    }

    /**
     * Set only through setEmotion; it makes the animation callbacks draw from the happy tail and
     * head choices.
     */
    private var isHappy = false
    /**
     * Compared against 0.5 in every head-track choice; above that the dog plays
     * idle/tracks/head_stick looped instead of a random head clip.
     */
    private var headStickLevel = 0f
    private var bone: BoneData? = null
    /**
     * When false, the head-track methods start no new head clip but still adjust track time
     * scales.
     */
    private var animationsEnabled = true
    private var accessory = AccessoryType.NONE
    private var isLoopingTail = true
    /**
     * Cached so that setMouthVisible touches the slot alpha only when the value changes.
     */
    private var mouthVisible = true
    private val jsonBone = UfoBoneItem(host)
    private val hostItem = MeatItem(host)
    var timeMillis = 0L
    /**
     * Light slot tags reapplied after every colour transform pass; setPendingTags replaces the
     * whole array.
     */
    private var pendingTags: Array<String> = emptyArray()
    /**
     * Last weather skin name applied; applyWeatherSkin compares against it so a repeated weather
     * event does not rebuild the composite skin.
     */
    private var skinName: String = ""

    /**
     * Fixed setup: two variants, a speed cap of 100, and projection-scaled sprite points for the
     * run config, which starts inactive until setupSpineEvents switches it on with new points.
     */
    init {
        setStartAnimation("walk/default")
        setName("dog")
        setSkeletonAtlas("dog")
        setTextureName("dog")
        setSkeletonFiles(arrayOf("dog.skel"))
        variantCount = 2
        scale = 0.09374999f
        shadowVisible = true
        maxSpeed = 100f
        val config = ActorConfig()
        config.name = "run"
        config.scale = 6.7f
        config.idleSprite = SpinePoint(1362.4f * projectionScale)
        config.activeSprite = SpinePoint(2449f * projectionScale)
        config.isActive = false
        actorConfig = config
        // Keyed by a (from, to) move pair; each transition carries a projection-scaled distance
        // and the Spine clip that bridges walk and run in that direction.
        stateTransitions = mapOf(
            ("run" to "walk") to Transition(2958.4f * projectionScale, "run/to_walk"),
            ("walk" to "run") to Transition(2221.5f * projectionScale, "run/from_walk")
        )
        isCollidable = true
    }

    fun getJsonBone(): UfoBoneItem = jsonBone
    fun getHostItem(): MeatItem = hostItem

    fun setAnimationsEnabled(value: Boolean) {
        animationsEnabled = value
    }

    fun setAccessory(value: AccessoryType) {
        accessory = value
    }

    /**
     * Equal values return early, so the landscape attribute is rewritten only on change, and null
     * writes a null value. BoneData is a plain class, so two instances with the same x and level
     * still count as different.
     */
    fun setBone(value: BoneData?) {
        if (bone == value) return
        bone = value
        val jsonBone = value?.toJson()
        landscapeInfo.setAttribute("bone", jsonBone)
    }

    fun getAccessory(): AccessoryType = accessory

    fun getBone(): BoneData? = bone

    private var accessoryItem: app.actions.ArenaActor? = null

    /**
     * The item actor the dog holds; setting another one, or none, drops the one held.
     */
    fun setAccessoryItem(item: app.actions.ArenaActor?) {
        val old = accessoryItem
        // The same instance returns early so the held item is not removed from its parent and then
        // kept.
        if (old === item) return
        old?.removeFromParent()
        accessoryItem = item
    }

    fun getAccessoryItem(): app.actions.ArenaActor? = accessoryItem

    /**
     * The meat (sausage) the dog is given.
     */
    fun getMeat(): MeatItem = hostItem

    /**
     * Puts the dog on the spot [id], a level of the arena; an arena without that level keeps the
     * dog's level.
     */
    fun setSpot(id: LevelIds.LevelId) {
        if (levelSet.hasLevel(id)) setLevelId(id)
    }

    /**
     * The ground line the dog walks on: its level, or a line at its depth when it has none.
     */
    fun getPath(): LevelIds = if (levelSet.hasLevel(getLevelId())) getLevel() else LevelIds(getLevelId(), worldZ)

    fun clearTrack(trackIndex: Int) = clearAnimationTrack(trackIndex)

    /**
     * Loops the animation [name] on the track [trackIndex], when the skeleton has it.
     */
    fun playOnTrack(trackIndex: Int, name: String) {
        if (spineActor.state.hasAnimation(name)) playAnimation(trackIndex, name, true)
    }

    /**
     * A happy dog wags its tail and barks more.
     */
    fun setEmotion(value: emotion.Emotion) {
        // Any emotion other than HAPPY clears the flag.
        isHappy = value == emotion.Emotion.HAPPY
    }

    /**
     * The dog starts with its own script ([DogScript]).
     */
    override fun createStartScript(): script.Script = DogScript().also { it.prepare() }

    /**
     * When a script the dog was handed (such as [UnderSnowScript]) is over, the dog goes back to
     * its own script.
     */
    override fun doScriptFinish(script: script.Script) {
        // super runs first, then a fresh DogScript follows any other finished script; a finishing
        // DogScript, or a disposed dog, starts nothing here.
        super.doScriptFinish(script)
        if (script !is DogScript && !isDisposed) runDogScript()
    }

    /**
     * Deferred through whenReady so the script is prepared and run only once the actor is ready;
     * each call builds a new DogScript.
     */
    fun runDogScript() {
        whenReady {
            val dogScript = DogScript()
            dogScript.prepare()
            runScript(dogScript)
        }
    }

    /**
     * Accepts a request only when the current script is a ScriptArenaActor whose findActivity
     * answers ACCEPT; any other script, or none, refuses.
     */
    override fun checkRequest(request: String): Boolean {
        val script = script
        if (script is ScriptArenaActor) {
            val activity = script.findActivity(request)
            return activity == ActivityResult.ACCEPT
        }

        return false
    }

    /**
     * Returns the forward offset of a move at a given progress, clamped to 0..1. Example:
     * walk/start at 0.0625 gives walkSpeed times 0.5, since 0.0625 to the power 0.25 is 0.5.
     * entrance_script/turn_walking_start falls linearly from 40 at scale 0 to 0 at scale 1.
     */
    override fun getAnimationOffset(animationName: String, scale: Float): Float {
        val progress = scale.coerceIn(0f, 1f)
        return when (animationName) {
            "walk/start" -> walkSpeed * progress.pow(0.25f)
            "entrance_script/turn_walking_start" -> 40f * (1f - scale)
            "entrance_script/run", "entrance_script/walking" -> 40f
            "entrance_script/end_run" -> 40f
            "entrance_script/start_run" -> 40f
            "walk/stay" -> 0f
            "walk/end" -> {
                // Holds walkSpeed until 0.96428573, then adds Easing.ease over the last stretch
                // times minus walkSpeed, reaching 0 where ease returns 1.
                if (progress < 0.96428573f) walkSpeed else walkSpeed + Easing.ease(progress, 0.96428573f, 1f) * (0f - walkSpeed)
            }
            "run/end" -> {
                // Before 0.8333333 it blends from runSpeed toward walkSpeed with ease over
                // 0..0.30555555; after that it blends from walkSpeed to 0. getAnimationDuration
                // uses the same breakpoints, so the two must change together.
                if (progress < 0.8333333f) {
                    runSpeed + Easing.ease(progress, 0f, 0.30555555f) * (walkSpeed - runSpeed)
                } else {
                    walkSpeed + Easing.ease(progress, 0.8333333f, 1f) * (0f - walkSpeed)
                }
            }
            "jump/default" -> {
                // Scaled by track 0's timeScale, and checkNotNull throws if track 0 has no entry;
                // it switches from runSpeed to walkSpeed at progress 0.36363637.
                val timeScale = checkNotNull(trackEntries[0]).timeScale
                if (progress < 0.36363637f) runSpeed * timeScale else walkSpeed * timeScale
            }
            else -> super.getAnimationOffset(animationName, scale)
        }
    }
    override fun setupSpineEvents() {
        // Named events are registered only while isReady is false; the shadow tint and run config
        // updates below run on every call.
        if (!isReady) {
            val stateData = spineActor.stateData
            // Chest events at the given integer positions fire in order as find, key, open, close,
            // hide; changing a position can reorder what the script sees.
            stateData.addEvent("scene/digs/chest", 557, "chest_find")
            stateData.addEvent("scene/digs/chest", 900, "chest_key")
            stateData.addEvent("scene/digs/chest", 927, "chest_open")
            stateData.addEvent("scene/digs/chest", 1417, "chest_close")
            stateData.addEvent("scene/digs/chest", 1457, "chest_hide")

            val stateData2 = spineActor.stateData
            stateData2.addEvent("scene/digs/dino_scull", 755, "skull_jaw_drop")
            stateData2.addEvent("scene/digs/dino_scull", 790, "bark")

            val stateData3 = spineActor.stateData
        }

        val arenaActor = arena
        // Tints the Shadow slot with the arena's shadow colour.
        spineActor.setSlotColorTransform("Shadow", ColorUtils.colorToTransform(arenaActor.shadowColor))

        val actorConfig = actorConfig
        // Switches the run config on, replacing the one-value points from init with two-coordinate
        // points.
        actorConfig.isActive = true
        actorConfig.idleSprite = SpinePoint(181.2f * projectionScale, 175f * projectionScale)
        actorConfig.activeSprite = SpinePoint(162f * projectionScale, 144.6f * projectionScale)
    }

    /**
     * Acts only on track-0 events while an arena script runs. It goes on when the event entry is
     * not the current track-0 entry, or track 2 is idle, and the params are not blocked. It then
     * drops the listeners on tracks 1 and 2 and picks follow-up clips by the current move.
     */
    override fun onAnimationEvent(track: Int, animationParams: AnimationParams, entry: SpineTrackEntry?) {
        val script = getArenaScript()
        if (script != null && track == 0) {
            val trackEntry = trackEntries[0]
            if ((trackEntry != entry || !script.animationPlayer.isTrackActive(2))
                && !animationParams.isBlocked) {

                val trackEntry2 = trackEntries[2]
                val trackEntry1 = trackEntries[1]
                if (trackEntry2 != null) {
                    trackEntry2.removeListener()
                }

                if (trackEntry1 != null) {
                    trackEntry1.removeListener()
                }

                // Tail clip with its time scale. A happy dog always gets tail_happy at 1;
                // otherwise one of three is picked at random, with the happy tail slowed to
                // between 0.4 and 0.6 because nextFloat lies in [0,1).
                val pair = if (isHappy) {
                    "idle/tracks/tail_happy" to 1f
                }
                else {
                    listOf(
                        "idle/tracks/tail_1" to 1f,
                        "idle/tracks/tail_2" to 1f,
                        "idle/tracks/tail_happy" to 0.4f + 0.2f * Random.nextFloat()
                    ).random()
                }

                // Head clip and loop flag. It is used only in the start, end and transition
                // branch, which plays it only when headStickLevel exceeds 0.5, so only head_stick
                // can play from there.
                val playHeadAnimation = if (headStickLevel > 0.5f) {
                    "idle/tracks/head_stick" to true
                }
                else {
                    if (isHappy) {
                        listOf(
                            "idle/tracks/head_2" to false,
                            "idle/tracks/head_barks" to false,
                            "idle/tracks/head_breath" to false
                        ).random()
                    }
                    else {
                        listOf(
                            script.arenaActor.speed + "/tracks/default_head" to false,
                            "idle/tracks/head_barks" to false
                        ).random()
                    }
                }

                // Dispatches on the first current move name. Steady walk chains head clips, steady
                // run gets a single head pass, and start, stop and transition moves only add the
                // head stick. Everything else tunes time scales.
                when (getCurrentMove()[0]) {
                    "run/run_walk", "walk/default", "walk/stay" -> {
                        playHeadTrack(animationParams.speed)
                    }
                    "run/walk_run", "run/default" -> {
                        playHeadTrackLooped(animationParams.speed)
                    }
                    "walk/start", "walk/end", "run/start", "run/end", "run/from_walk", "run/to_walk" -> {
                        if (headStickLevel > 0.5f) {
                            script.animationPlayer.play(
                                2,
                                AnimationParams(playHeadAnimation.first, playHeadAnimation.second, false, animationParams.isHead, 0f, animationParams.speed)
                            )
                        }
                    }
                    else -> {
                        // Idle moves outside idle/new restart the looping tail on track 1. The
                        // pair's time scale is set after play, on the entry it leaves on track 1.
                        if (getCurrentMove()[0].startsWith("idle/") && !getCurrentMove()[0].startsWith("idle/new")) {
                            script.animationPlayer.play(1, AnimationParams(pair.first, true, false, animationParams.isHead, 0f, animationParams.speed))
                            // Non-finite speeds such as NaN fall back to fixed defaults: 0.3 here,
                            // 0.2 for jump, and 0.35 for turns and other moves.
                            script.animationPlayer.setTrackTimeScale(2, if (animationParams.speed.isFinite()) animationParams.speed else 0.3f)
                            trackEntries[1]?.timeScale = pair.second
                        }
                        else {
                            // A jump always plays the head stick on track 2, whatever
                            // headStickLevel is.
                            if (getCurrentMove()[0] == "jump/default") {
                                script.animationPlayer.setTrackTimeScale(1, if (animationParams.speed.isFinite()) animationParams.speed else 0.2f)
                                script.animationPlayer.play(2, AnimationParams("jump/default_head_stick", false, false))
                            }
                            else if (getCurrentMove()[0].startsWith("walk/turn")) {
                                script.animationPlayer.setTrackTimeScale(1, if (animationParams.speed.isFinite()) animationParams.speed else 0.35f)
                                script.animationPlayer.setTrackTimeScale(2, if (animationParams.speed.isFinite()) animationParams.speed else 0.35f)
                            }
                            else if (getCurrentMove()[0] == "run/turn") {
                                script.animationPlayer.setTrackTimeScale(1, if (animationParams.speed.isFinite()) animationParams.speed else 0.35f)
                                script.animationPlayer.setTrackTimeScale(2, if (animationParams.speed.isFinite()) animationParams.speed else 0.35f)
                            }
                            else {
                                script.animationPlayer.setTrackTimeScale(2, if (animationParams.speed.isFinite()) animationParams.speed else 0.35f)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chains head clips on track 2 during steady walking. A clip plays only when the speed task's
     * speed is at least the clip's scaled duration and animations are enabled. Its listener calls
     * this method again on event type 3, so chaining goes on until the check fails. Track 1 is
     * slowed to 0.1 either way.
     */
    private fun playHeadTrack(speed: Float = Float.NaN) {
        val script = getArenaScript() ?: return
        val headAnimation = if (headStickLevel > 0.5f) {
            "idle/tracks/head_stick" to true
        }
        else {
            if (isHappy) {
                headAnimations.random() to false
            }
            else {
                trackAnimations.random() to false
            }
        }

        val taskScale = getTaskScale()
        // Example: a 2-second clip with script timeScale 1 and track speed 2 gives a headTime of
        // 1.
        val scale = script.timeScale * script.getAnimationSpeed(2, headAnimation.first)
        val headTime = spineActor.state.getAnimationDuration(headAnimation.first) / scale
        // getTaskScale returns 0 without a speed task, so then nothing plays unless headTime is 0
        // or less; a NaN headTime also fails the comparison.
        if (taskScale >= headTime && animationsEnabled) {
            val trackEntry = script.animationPlayer.play(
                2,
                AnimationParams(headAnimation.first, headAnimation.second, false, false, 0f, Float.NaN)
            )
            trackEntry?.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, _: String ->
                if (type == 3) {
                    playHeadTrack()
                }
            }
        }

        script.animationPlayer.setTrackTimeScale(1, 0.1f)
    }

    /**
     * Running variant. It plays one head clip at the given speed when the task speed is NaN or
     * exceeds the clip time; otherwise it only sets track 2's time scale, with 0.1 for a
     * non-finite speed. It sets no listener, so it does not chain.
     */
    private fun playHeadTrackLooped(speed: Float) {
        val script = getArenaScript() ?: return
        val headAnimation = if (headStickLevel > 0.5f) {
            "idle/tracks/head_stick" to true
        }
        else {
            if (isHappy) {
                headAnimations.random() to false
            }
            else {
                listOf(
                    script.arenaActor.speed + "/tracks/default_head" to false,
                    "idle/tracks/head_barks" to false
                ).random()
            }
        }

        val taskScale = getTaskScale()
        val scale = script.timeScale * script.getAnimationSpeed(2, headAnimation.first)
        val headTime = spineActor.state.getAnimationDuration(headAnimation.first) / scale
        if ((taskScale.isNaN() || taskScale > headTime) && animationsEnabled) {
            script.animationPlayer.play(2, AnimationParams(headAnimation.first, headAnimation.second, false, false, 0f, speed))
        }
        else {
            script.animationPlayer.setTrackTimeScale(2, if (speed.isFinite()) speed else 0.1f)
        }

        script.animationPlayer.setTrackTimeScale(1, 0.1f)
    }

    /**
     * Speed of the running SpeedTask, preferring the one getTaskOf finds over the current task;
     * returns 0 when the current task is not a SpeedTask. The plain cast throws unless
     * currentScript is a ScriptArenaActor.
     */
    private fun getTaskScale() : Float {
        val script = currentScript as ScriptArenaActor
        val task = script.commandProcessor.getCurrentTask() as? SpeedTask ?: return 0f
        return (script.commandProcessor.getTaskOf(SpeedTask::class) as SpeedTask? ?: task).speed()
    }

    /**
     * Null unless the running script is a ScriptArenaActor, which lets callers return early.
     */
    private fun getArenaScript() = script as? ScriptArenaActor

    /**
     * Restores the bone from the attribute that setBone writes, reading x and level back; without
     * the attribute the current bone stays. It goes through setBone, so the attribute is written
     * again.
     */
    override fun loadLandscapeInfo(landscapeInfo: LandscapeInfo) {
        val landscapeInfo = landscapeInfo.getJson("bone") as JsonObject?
        if (landscapeInfo != null) {
            val boneX = getFloat(landscapeInfo, "x")
            val boneLevelId = host.levels.getLevel(getString(landscapeInfo, "level") as String)
            setBone(BoneData(boneX, boneLevelId))
        }
    }

    override fun doDispose() {
        // Both items are created and owned by this actor, so it disposes them here.
        jsonBone.dispose()
        hostItem.dispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // doStageRemoved removes the same bound reference; bound references to one function on one
        // receiver compare equal, so removal finds it.
        landscape.context.weather.onChange.add(::onWeatherChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        landscape.context.weather.onChange.remove(::onWeatherChange)
    }

    private fun onWeatherChange(e: Any?) {
        // Weather events before loading are ignored, since applyWeatherSkin works on the skeleton.
        if (!isLoaded()) {
            return
        }

        applyWeatherSkin()
    }

    /**
     * Shows the mouth, sets its attachment from the current accessory, then reapplies the weather
     * skin.
     */
    override fun onSkinReset() {
        setMouthVisible(true)
        when (accessory) {
            AccessoryType.BONE -> {
                spineActor.setAttachment("mouth", "bone_1")
            }
            AccessoryType.SAUSAGE -> {
                spineActor.setAttachment("mouth", "sosiska")
            }
            else -> {
                spineActor.setAttachment("mouth", String())
            }
        }
        applyWeatherSkin()
    }

    /**
     * For walk/end, m is the eased final stretch plus walkSpeed times the steady part. The length
     * comes from calcAnimationLength at walkSpeed times speedScale over m / walkSpeed, divided by
     * 1.4. Without a walk/end clip it uses walk/end_left, else walk/end_right.
     */
    override fun getAnimationDuration(moveName: String): Float {
        return if (moveName == "walk/end") {
            val endMoveScale = 0.96428573f
            val m = Easing.interpolate(Keyframe(endMoveScale, walkSpeed), Keyframe(1f, 0f)) + walkSpeed * endMoveScale
            calcAnimationLength(
                if (spineActor.state.hasAnimation(moveName)) {
                    moveName
                }
                else {
                    when {
                        spineActor.state.hasAnimation("walk/end_left") -> "walk/end_left"
                        else -> "walk/end_right"
                    }
                },
                walkSpeed * speedScale,
                m / walkSpeed
            ) / 1.4f
        }
        else if (moveName == "run/end") {
            // Distance for run/end: an eased slow-down over 0..0.30555555, steady walking for
            // 0.5277778 (0.8333333 minus 0.30555555), then an eased stop from 0.8333333 to 1, all
            // divided by runSpeed.
            val slowDownDistance = Easing.interpolate(Keyframe(0f, runSpeed), Keyframe(0.30555555f, walkSpeed))
            val totalDistance =
                slowDownDistance + walkSpeed * 0.5277778f + Easing.interpolate(Keyframe(0.8333333f, walkSpeed), Keyframe(1f, 0f))
            calcAnimationLength(moveName, runSpeed, totalDistance / runSpeed)
        }
        else {
            super.getAnimationDuration(moveName)
        }
    }


    override fun createChangePose(pose: Pose): Task = DogChangePose(pose)

    override fun requestAssets() {
        // Loads the animal sound group.
        landscape.context.loadSounds("animal")
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()
        // Light slots go on after the base colour transform, using the tags last given to
        // setPendingTags.
        applyLightSlots(pendingTags)
    }

    fun setPendingTags(value: Array<String>) {
        this.pendingTags = value
    }

    /**
     * Picks a clothing skin from the temperature. Below -15, or below -5 when MpLogger.rd is set,
     * it is sweater or telogreika_black by day.prefersSweater; NaN or warmer gives grey. Example:
     * -10 gives grey normally but clothing with rd set. It then builds a composite skin of dirt
     * plus clothing.
     */
    private fun applyWeatherSkin() {
        val g = context.weather.current.temperature.value
        val rag = if (!g.isNaN() && g < if (MpLogger.rd) -5f else -15f)
            if (context.day.prefersSweater) "sweater" else "telogreika_black"
        else
            "grey"

        if (skinName == rag) return
        skinName = rag

        check(!spineActor.isDisposed)
        spineActor.skeleton.setSkin(skinName)
        val skeleton = spineActor.skeleton
        val skeletonSkin = CppSpineCompositeSkin("current")
        // Snow dirt in the winter season, summer dirt otherwise. A missing skin is logged by
        // severe, then checkNotNull throws.
        var skin = skeleton.findSkin(if (landscape.context.day.seasonId == "winter") "dirt/snow" else "dirt/summer")
        if (skin == null) {
            severe("dirtSkin is null")
        }
        skeletonSkin.addSkin(checkNotNull(skin))

        skin = checkNotNull(skeleton.findSkin(skinName))

        // Dirt is added before the clothing skin in the composite.
        skeletonSkin.addSkin(skin)
        check(!spineActor.isDisposed)
        skeleton.setSkin(skeletonSkin)

        setActiveSkin(skeletonSkin)
    }



    /**
     * Hides the mouth through slot alpha only; the attachment set by onSkinReset stays in place.
     */
    fun setMouthVisible(value: Boolean) {
        if (mouthVisible == value) return
        mouthVisible = value
        spineActor.setSlotAlpha("mouth", if (mouthVisible) 1f else 0f)
    }

    override fun getAnimationNames(): Set<String> {
        // The set union with the parent's names drops duplicates.
        return super.getAnimationNames() + setOf(
            "idle/sniffing",
            "sit/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "pose_change/stand_to_sit",
            "pose_change/sit_to_lie",
            "idle/digs_active",
            "idle/digs",
            "sit/howls_1",
            "idle/be_friends",
            "pose_change/sit_to_stand"
        )
    }

    override fun resetState() {
        super.resetState()
        // Only the field is reset here; the mouth attachment follows on the next onSkinReset.
        accessory = AccessoryType.NONE
    }

    companion object {

        /**
         * Head clips drawn at random by playHeadTrack when the dog is not happy.
         */
        private val trackAnimations = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track"
        )
        /**
         * Head clips drawn at random when the dog is happy.
         */
        private val headAnimations = arrayOf(
            "idle/tracks/head_2",
            "idle/tracks/head_barks",
            "idle/tracks/head_breath"
        )


        /**
         * Each name array is built once from a prefix, a count and a start index by
         * SequenceNames.sequence.
         */
        val barkAnimations: Array<String> = SequenceNames.sequence("village/dog_bark_", 3, 1)

        val digAnimations: Array<String> = SequenceNames.sequence("village/dog_dig_", 6, 1)

        val winterDigAnimations: Array<String> = SequenceNames.sequence("village/dog_dig_winter_", 6, 1)

        val sitIdleAnimations: Array<String> = SequenceNames.sequence("sit/idle_", 5, 1)

        val lieIdleAnimations: Array<String> = SequenceNames.sequence("lie/on_paws/idle_", 4, 1)

        /**
         * The sounds of wrapping paper torn off a gift.
         */
        @get:JvmName("paperSoundNamesValue")
        val paperSoundNames: Array<String> = SequenceNames.sequence("village/paper_", 3, 1)

        /**
         * Returns the digAnimations array itself, so callers share it.
         */
        fun getDigSoundNames(): Array<String> = digAnimations

        /**
         * The JvmName on paperSoundNames renames its getter so it does not clash on the JVM with
         * this function's signature.
         */
        fun getPaperSoundNames(): Array<String> = paperSoundNames

    }

    /**
     * onSkinReset maps BONE and SAUSAGE to mouth attachments and NONE to no attachment.
     */
    enum class AccessoryType {
        NONE,
        BONE,
        SAUSAGE
    }
}
