/*
 * Grandma is a village human actor whose init block fixes her spine files, skin, scale, body size
 * and speed, and whose onInit adds shadow colour, trace display and sprite configs. Public entry
 * points like playScript, startMilking, playWalkScript, playTalkScript, playSitScript and
 * tryTakeMilkBowl do their work inside loadAsyncInternal and end by running a GrandmaWanderScript,
 * which may wrap another script or carry an attached action. pickSkin chooses clothes from season,
 * weather and culture. getAnimSpeed and updateAnimations adjust the walk-end speed and phone-glare
 * slots.
 */
package village.grandma

import app.actions.Arena
import app.actions.ScriptArenaActor
import app.animation.AnimationHelper
import app.callbacks.ItemCallback
import app.grazing.GrazeAction
import cow.GrazingActor
import app.pets.scenes.MilkingScene
import app.pets.scenes.PetFollowScene
import app.scene.VillageLandscape
import app.scenes.HomeScenePaths.INSTANCE as HomeScenePaths
import game.actor.ActorConfig
import game.skate.HumanActor
import game.skate.KnitBenchScript
import game.skate.WalkAnimations
import yo.lib.mp.gl.landscape.context.Culture as Direction
import grandpa.GrandmaKnitScene
import spine.actor.SpriteScale
import easing.Keyframe as FloatPair
import easing.Easing as Interpolation
import utils.random.Randomizer
import time.TimeUtils

class Grandma(arena: Arena) : HumanActor(arena) {
    val helper = AnimationHelper(getLandscape() as VillageLandscape)

    private val idleSpeed = 0.45f
    private val runSpeed = 0.6f

    /**
     * Owned by grandma: doDispose disposes it and nothing else.
     */
    val controller = BucketActor(arena)

    init {
        name = "grandma"
        spineName = "grandma"
        setSkinName("grandma")
        skeletonFiles = arrayOf("grandma.skel")
        defaultAnim = "idle/0"
        skin = "russian"
        setStartDirection(1)
        setScale(0.78124994f)
        pendingAnimation = "rain"
        skipAnims = arrayOf("russian", "american")
        setBodyHeight(70f)
        setBodyWidth(17.187498f)
        setBodyDepth(10.937499f)
        setBaseSpeed(1.3f)
        setSnapToGrid(true)
    }

    /**
     * Sets grandma idling in her idle pose [idle] ("idle/0", "idle/1"...), played on.
     */
    fun setState(idle: Int) {
        // Kept as defaultAnim so the chosen pose stays the default after this call, then looped.
        defaultAnim = "idle/$idle"
        playAnimation(defaultAnim, loop = true)
    }

    override fun getAnimNames(): List<String> {
        // The base skin follows worldSide, so a WEST side gives ["american", "swim", "winter",
        // "yoga"] and any other side gives "russian" first.
        val list = if (worldSide == Direction.WEST) mutableListOf("american", "swim", "winter") else mutableListOf("russian", "swim", "winter");
        list.add("yoga")
        return list
    }

    override fun getTrackScript(index: Int): Pair<String, String> {
        // Only index 1 selects out path 1; every other index, negatives included, falls back to
        // out path 0.
        val track = when (index) {
            1 -> 1
            else -> 0
        }
        return Pair(HomeScenePaths.getOutPaths()[track], "grandma/open_home_out")
    }

    companion object {
        private val swimAnimations = arrayOf("swim")
        /**
         * Built once on first use: 3 phone names plus glare frames 2 to 17 (16 names) make 19
         * entries.
         */
        private val animationNamesLazy = lazy { getAnimationNames() }

        private fun getAnimationNames(): Array<String> {
            val names = mutableListOf<String>()
            names.addAll(listOf("babafon", "babaphone_monitor", "babphone_button"))
            for (i in 2..17) {
                names.add("fx_0003_glare_$i")
            }
            return names.toTypedArray()
        }

        private fun getLazyAnimationNames(): Array<String> {
            return animationNamesLazy.value
        }
    }

    fun playScript(script: ScriptArenaActor, callback: ItemCallback? = null) {
        // The owner is set before the async load so the script already belongs to grandma when its
        // first step runs.
        script.setOwner(this)
        loadAsyncInternal {
            resetScript()
            // One step of the given script runs here, then the wander script is set up around it
            // with the optional callback.
            script.runStep()
            val grandmaScript = GrandmaWanderScript()
            grandmaScript.setOwner(this)
            grandmaScript.setup(script, callback)
            runScript(grandmaScript)
        }
    }

    override val walkRangeStart: Float get() {
        return idleSpeed
    }

    override val walkRangeMin: Float get() {
        // currentSpeed starts at 0, so the walk range begins at 0 until it changes.
        return currentSpeed
    }

    override val walkRangeMax: Float get() {
        return runSpeed
    }

    private var currentSpeed: Float = 0.0f;

    override fun getScriptBuilder(): WalkAnimations.Builder {
        return EnterScriptAction()
    }

    override fun onInit() {
        applySkin("russian")
        spineObject.setSlotColor4("shadow", getArena().getShadowColor())
        getVillageArena().setShowActorTrace(this, landscape.requireInfo().getBoolean("show_actor_trace"))
        val noAnim = ActorConfig();
        // Sizes scale with projectionScale; at 1 the idle sprite is 10.8 and the active one 16.3
        // by 12.9. Equal min and max levels pin the config to level 10.
        noAnim.idleSprite = SpriteScale(projectionScale*10.8f);
        noAnim.activeSprite = SpriteScale(projectionScale*16.3f, projectionScale*12.9f);
        noAnim.minLevel = 10;
        noAnim.maxLevel = 10;
        noAnim.active = true;
        applyConfig(noAnim);
        val run = ActorConfig();
        run.name = "run"
        run.scale = 3f
        addConfig(run);
    }

    private fun getHomeActor(): GrazingActor {
        return getVillageArena().grazingActor
    }

    /**
     * True only while a bench script is on its PlayAnimAction step or any coffee script runs; no
     * script gives false.
     */
    override val isBusyWithScript: Boolean get() {
        val script = getScript()
        if (script != null) {
            if (script is GrandmaBenchScript) {
                val grandmaBenchScript = script
                val mainStep = grandmaBenchScript.getCurrentStep().getStepClass()
                val list = listOf(GrandmaBenchScript.PlayAnimAction::class)
                if (list.contains(mainStep)) {
                    return true
                }
            }
            if (script is GrandmaCoffeeScript) {
                return true
            }
        }
        return false
    }

    fun tryTakeMilkBowl() {
        // 15 minutes
        val threshold = 900000L
        val takeoutTimestamp = landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp")
        val now = TimeUtils.now()
        // The bowl refreshes only for a recent takeout: taken 10 minutes ago gives 600000 <=
        // 900000 and refreshes, 20 minutes ago does not. The wander script starts in both cases.
        if (now - takeoutTimestamp <= threshold) {
            getVillageArena().getMilkBowl().refresh()
        }
        loadAsyncInternal {
            val grandmaScript = GrandmaWanderScript()
            grandmaScript.resetTimer()
            runScript(grandmaScript)
        }
    }

    /**
     * Starts her life loop anew.
     */
    fun startGrandmaLife() {
        tryTakeMilkBowl()
    }

    /**
     * Runs the activity [script] now as the first step of her life loop.
     */
    fun runGrandmaActivity(script: ScriptArenaActor) {
        playScript(script)
    }

    /**
     * Grandma milks the cow now; her life loop goes on after it.
     */
    fun startMilking() {
        loadAsyncInternal {
            // The milking scene starts before the wander script, which then carries its MilkAction
            // as an attached step.
            val milking = MilkingScene(this, GrandmaScene.of(getVillageArena()).wanderState)
            milking.start()
            val script = GrandmaWanderScript()
            script.attachScripts(milking.MilkAction())
            runScript(script)
        }
    }

    /**
     * Wears the human skin.
     */
    fun applyHumanSkin() {
        applySkin("human")
    }

    /**
     * Wears the skin [name] ("skater"...).
     */
    fun setClothes(name: String) {
        applySkin(name)
    }

    override fun doDispose() {
        controller.dispose()
    }

    override fun resetPose() {
        val spineObject = spineObject
        // Returns the skeleton's bones and slots to their setup pose.
        spineObject.skeleton.setToSetupPose()
    }

    override fun getAnimSpeed(animation: String): Float {
        if (animation == "walk/end") {
            // Only "walk/end" gets this path. If that animation is missing the name falls back to
            // "walk/end_left", then to "walk/end_right", and the inertia offset is multiplied by
            // 4.
            var range = Interpolation.interpolate(
                FloatPair(walkRangeMin, blendSpeed),
                FloatPair(walkRangeMax, 0f),
            )
            var anim = animation;
            if (spineObject.state.hasAnimation(anim) == false) {
                anim = "walk/end_left";
            }
            if (spineObject.state.hasAnimation(anim) == false) {
                anim = "walk/end_right";
            }
            return computeInertiaOffset(anim, baseSpeed * blendSpeed, range) * 4f;
        }
        return super.getAnimSpeed(animation)
    }

    fun playWalkScript(flags: Int = 0) {
        this.loadAsyncInternal {
            this.resetScript()
            // The home actor is the arena's grazing actor. It is placed at the yard gate's floor
            // Y, one unit left of its anchor and 100 in front of the gate's Z, facing direction 2.
            val grandmaActor = getHomeActor()
            grandmaActor.loadAsyncInternal {
                grandmaActor.resetScript()
                grandmaActor.setFloorY(getVillageArena().getYard().getGate().getY())
                grandmaActor.setWorldX(grandmaActor.getAnchorX() - 1.0f)
                grandmaActor.setWorldZ(getVillageArena().getYard().getGate().getZ() - 100.0f)
                grandmaActor.setDirection(2)
                grandmaActor.activateActor()
                val grazeAction = GrazeAction()
                grazeAction.setFlags(flags)
                // The graze action gets the same flags as the follow action below and waits 500 ms
                // first.
                grazeAction.queueWait(500L)
                grandmaActor.runScript(grazeAction)
                val petFollowScene = PetFollowScene(this, grandmaActor)
                petFollowScene.initialize()
                // Grandma moves to the follow scene's position before the check. If the home actor
                // cannot start there, check throws IllegalStateException after she has moved.
                this.setWorldPos(petFollowScene.getPosition())
                this.setScriptProvider(petFollowScene)
                check(grandmaActor.canStartActivity(petFollowScene.getPosition())) { "Check failed." }
                val grandmaScript = GrandmaWanderScript()
                val followAction = petFollowScene.FollowAction()
                followAction.setFlags(flags)
                grandmaScript.attachScripts(followAction)
                this.runScript(grandmaScript)
            }
        }
    }

    override fun updateAnimations() {
        super.updateAnimations()
        // Only when the first current animation is the phone opening do the 19 lazily built slot
        // names get their light applied.
        if (currentAnimations.get(0) == "gift/open_phone") {
            applyLightSlots(getLazyAnimationNames())
        }
    }

    fun playTalkScript(flags: Int) {
        this.loadAsyncInternal {
            val grandmaCoffeeScript = GrandmaCoffeeScript()
            grandmaCoffeeScript.setFlags(flags)
            // playScript runs its own loadAsyncInternal, so the coffee script loads inside a
            // second async load.
            playScript(grandmaCoffeeScript)
        }
    }

    fun playSitScript(flags: Int) {
        this.loadAsyncInternal {
            // The knit bench item starts with the "activity_knit" activity and the caller's flags.
            val bench = KnitBenchScript(GrandmaKnitScene.KnitBenchItem());
            bench.setStartActivity("activity_knit");
            bench.setFlags(flags);
            playScript(bench);
        }
    }

    override fun pickSkin(): String {
        // Winter wins over weather. Otherwise hot, dry weather picks from swimAnimations, whose
        // one entry gives "swim". Any other weather gives "american" for WEST culture and
        // "russian" otherwise.
        val winterSkin = getLandscape().context.season
        if (winterSkin == "winter") {
            return "winter"
        } else {
            val isSwimming = context.weather.isHot && !context.weather.isRaining
            if (isSwimming) {
                return Randomizer.pick(swimAnimations as Array<Any>) as String
            } else {
                val firstLandscape = getLandscape().context.locale.culture
                if (firstLandscape == Direction.WEST) {
                    return "american"
                } else {
                    return "russian"
                }
            }
        }
    }

    /**
     * Entering home pairs in path 0 with the "grandma/open_home_in" arena animation.
     */
    inner class EnterScriptAction : WalkAnimations.Builder() {
        init {
            pair = Pair<String, String>(
                HomeScenePaths.getInPaths()[0],
                "grandma/open_home_in"
            )
        }

        override fun execute() {
            val animationPair = checkNotNull(pair);
            speed = 1.0f;
            var track = 0;
            val shouldResetTrack = false;
            // Plays on track 0 without resetting it, while the arena track runs at the script
            // actor's trackSpeed. The pair is recorded only when both entries exist, and the arena
            // then loops "idle".
            val entry = scriptActor.getTrackHandler().playTrack(track, animationPair.first, shouldResetTrack);
            val entryResult = getVillageArena().animationState.addTrack(
                animationPair.second,
                scriptActor.trackSpeed
            );
            if (entry != null && entryResult != null) {
                scriptActor.trackedEntries.add(Pair(entry, entryResult));
            }
            getVillageArena().animationState.setAnimation("idle", 1f, true);
        }
    }
}
