/*
 * Drives the village grandpa actor. The init block and setupAnimations configure the spine model,
 * walk and run motion, and timed sound events on many animations. getClothAnimation and applySkin
 * decide what he wears from season, weather, culture, holiday and optional overrides. Script entry
 * points (startIntro, startGrandpaLife, runActivity, runScript2, advanceVillage) chain a
 * LeaveHomeScript into the next script. Mood read from VillageState picks the home-out animations
 * and the script advanceVillage launches. HomeEntryTask plays one of several house-entry scenes,
 * linking his track to the door animation and sometimes to the pig's.
 */
package grandpa

import locale.AppFlags
import app.actions.Arena as ArenaHost
import script.Script as ScriptBase
import engine.startTrack
import events.ActorEvent
import events.eventLog
import random.RandomUtil
import game.skate.HumanActor
import game.skate.WalkAnimations
import yo.lib.mp.gl.landscape.context.Culture
import app.animation.AnimationPaths
import mood.VillageState
import game.actor.ActorConfig
import pig.PigActor as Pig
import rs.core.MpLogger
import rs.lib.mp.pixi.Graphic
import rs.lib.mp.spine.CppSpineCompositeSkin
import spine.actor.SpineActor
import spineactor.ValueRange
import village.VillageArena
import app.scene.VillageLandscape
import kotlin.random.Random

class GrandpaActor(arena: ArenaHost) : HumanActor(arena) {
    /**
     * Extra skin layered over the cloth skin in applySkin; null means the cloth skin alone is
     * used.
     */
    private var skinOverride: String? = null
    /**
     * Read by getClothAnimation only in its last fallback, after the winter, hot-weather and
     * western-culture cases.
     */
    private var clothOverride: String? = null
    private var actorHeight = 0f
    /**
     * The cast throws ClassCastException if the landscape is not a VillageLandscape, so this actor
     * can only be built in a village landscape.
     */
    private val villageState = VillageState(landscape as VillageLandscape)
    private val widthFactor = 0.13333334f
    private val heightFactor = 0.6f
    private val motionBuilder = ActorConfig().apply { setScale(2f) }

    private val shovelAction = ShovelAction(arena)
    private val fishingAction = FishingAction(arena)
    private val patAction = PattyCakeAction(arena)
    private val woodAction = WoodcutterAction(arena)
    private val wellAction = WellAction(arena)

    /**
     * The snow angels' imprint beside grandpa, brought onto the scene the first time it is asked for.
     */
    private val snowAngels by lazy { SnowAngelsActor(arena).also { it.addToScene() } }

    /**
     * The first call creates the snow angels actor and adds it to the scene; later calls return
     * that same instance.
     */
    fun getCompanionActor(): SnowAngelsActor = snowAngels

    /**
     * Fixed spine, skin, cloth, walk and speed settings. They are applied once at construction,
     * before setupAnimations runs.
     */
    init {
        setName("grandpa")
        setSpineName("grandpa")
        setDefaultAnim("grandpa")
        setSkinSet(arrayOf("grandpa.skel"))
        setAnimationMap(mapOf("grandpa" to 1, "fisherman" to 2))

        setWalkAnim("walk/0")
        setIdleSpeed(1)
        setScale(0.78124994f)
        setClothOverrideDefault("cloth/rain")
        setClothSet(arrayOf("cloth/normal", "cloth/holiday", "cloth/american"))
        setAlphaSlots(arrayOf("hat", "hat_1", "hat_3_2", "hat_anfas", "hat_back", "hat_profil"))
        setWalkRangeStart(109.37499f)
        setWalkRangeMin(20f)
        setWalkRangeMax(15f)
        setRunSpeed(1.3f)
        setShowTrace(true)
    }

    private fun addShovelSounds() {
        val data = spineObject.stateData
        data.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        data.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    private fun addDigHoleSounds() {
        val data = spineObject.stateData
        // Nine start offsets, one per dig stroke. The loop below adds two events per stroke,
        // relative to each offset.
        val array = arrayOf<Int>(0, 70, 144, 214, 286, 363, 438, 525, 615)
        var i = 0
        while (i < 9) {
            val t = array[i]
            // For example, offset 70 gives a spade tick at 90 and a ground drop at 120.
            data.addEvent("diging/dig_hole", t + 20, "snd_spade_tick")
            data.addEvent("diging/dig_hole", t + 50, "snd_ground_drop")
            i++
        }
    }

    private fun addDigSounds() {
        val data = spineObject.stateData
        data.addEvent("diging/dig", 20, "snd_spade_tick")
        data.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addFishingSummerSounds() {
        val data = spineObject.stateData
        data.addEvent("fishing/summer/start", 105, "float")
        data.addEvent("fishing/summer/success", 80, "water_catch")
        data.addEvent("fishing/summer/success", 95, "snd")
        data.addEvent("fishing/summer/success", 223, "bucket")
        data.addEvent("fishing/summer/success", 290, "float")
        data.addEvent("fishing/summer/fail", 80, "water_catch")
        data.addEvent("fishing/summer/fail", 203, "throw")
        data.addEvent("fishing/summer/fail", 230, "ground_touch")
        data.addEvent("fishing/summer/fail", 265, "float")
        data.addEvent("fishing/summer/fail_cola", 75, "water_catch")
        data.addEvent("fishing/summer/fail_cola", 208, "drinking_cola")
        data.addEvent("fishing/summer/fail_cola", 298, "throw")
        data.addEvent("fishing/summer/fail_cola", 310, "ground_touch")
        data.addEvent("fishing/summer/fail_cola", 348, "float")
        // The skeleton is set only after all summer fishing events are registered, and
        // addWinterFishingSounds runs after this.
        setSkeleton("grandpa")
    }

    private fun addMoodIndicator() {
        // black background bar above the actor
        val base = Graphic().apply {
            setWidth(100f)
            setHeight(5f)
            setX(-50f)
            // The bar sits above the actor at 1.3 times the hit rectangle height. With no hit
            // rectangle the offset is 0.
            setY((this@GrandpaActor.hitRect?.height ?: 0f) * -1.3f)
            // The channel is 0, so every colour component packed below is 0.
            val channel = (255 * 0f).toInt()
            setColor(minOf(channel, 255) or ((minOf(channel, 255) shl 16) or (minOf(channel, 255) shl 8)))
        }
        sceneView.content.addChild(base)

        // The white indicator is a child of the base bar with the same size at its origin, so it
        // moves and hides with the bar.
        val indicator = Graphic().apply {
            name = "mood_indicator"
            setWidth(base.getWidth())
            setHeight(base.getHeight())
            setX(0f)
            setY(0f)
            setColor(16777215)
        }

        base.addChild(indicator)

        // The bar is added hidden, so it stays invisible until something else shows it.
        base.isVisible = false
    }

    private fun addPattyCakeSounds() {
        val data = spineObject.stateData
        data.addEvent("patty_cake/default", 5, "clap")
        data.addEvent("patty_cake/default", 22, "clap_double")
        data.addEvent("patty_cake/default", 40, "clap")
        data.addEvent("patty_cake/default", 56, "clap_double")
        data.addEvent("patty_cake/default", 72, "clap")
        data.addEvent("patty_cake/default", 92, "clap_double")
        data.addEvent("patty_cake/confused", 20, "clap_double")
        data.addEvent("patty_cake/confused", 34, "clap")
        data.addEvent("patty_cake/confused", 50, "clap_double")
        data.addEvent("patty_cake/confused", 61, "clap_double")
        data.addEvent("patty_cake/confused", 72, "clap")
        data.addEvent("patty_cake/confused", 95, "clap")
        data.addEvent("patty_cake/confused", 111, "clap")
        data.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    /**
     * Registers every timed sound event on the spine state data. setupAnimations calls it only
     * when idle is not blocked.
     */
    private fun addAnimationEvents() {
        val data = spineObject.stateData
        data.addEvent("woodcutter/choop_wood", 160, "snd")
        data.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        data.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        data.addEvent("tree/kick_tree", 13, "snd")
        data.addEvent("tree/kick_winter_tree", 15, "snd")
        data.addEvent("tree/shake_apple_tree", 16, "snd")
        data.addEvent("tree/shake_apple_tree", 39, "snd")
        data.addEvent("tree/shake_apple_tree", 62, "snd")
        data.addEvent("tree/shake_apple_tree", 82, "snd")
        data.addEvent("tree/shake_apple_tree_mega", 30, "snd")
        data.addEvent("dog/whistle", 15, "snd")
        data.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        data.addEvent("duck/krya_krya", 30, "snd")
        addPattyCakeSounds()
        addDigSounds()
        addDigHoleSounds()
        addThrowShovelSounds()
        addShovelSounds()
        addWellSounds()
        spineObject.stateData.addEvent("schaman/dance", 64, "snd")
        addFishingSummerSounds()
        addWinterFishingSounds()
    }

    private fun addThrowShovelSounds() {
        val data = spineObject.stateData
        data.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        data.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addWellSounds() {
        val data = spineObject.stateData
        val name = "put_buckets"
        data.addEvent("well/take_water2", 50, name)
        data.addEvent("well/take_water2", 231, name)
        data.addEvent("well/take_water2", 330, name)
        data.addEvent("well/take_water2", 556, name)
        val name2 = "rotate_well_handle"
        data.addEvent("well/take_water2", 77, name2)
        data.addEvent("well/take_water2", 115, name2)
        data.addEvent("well/take_water2", 378, name2)
        data.addEvent("well/take_water2", 406, name2)
        data.addEvent("well/take_water2", 449, name2)
        data.addEvent("well/take_water2", 670, name2)
        data.addEvent("well/take_water2", 280, "pour_water")
        data.addEvent("well/take_water2", 609, "pour_water")
        data.addEvent("well/walk_empty_bucket", 2, "step_left")
        data.addEvent("well/walk_empty_bucket", 18, "step_right")
    }

    private fun addWinterFishingSounds() {
        val data = spineObject.stateData
        data.addEvent("fishing/winter/success", 65, "snd")
        data.addEvent("fishing/winter/success", 64, "water_catch")
        data.addEvent("fishing/winter/success", 120, "snd")
        data.addEvent("fishing/winter/success", 175, "bucket")
        data.addEvent("fishing/winter/fail", 64, "water_catch")
        data.addEvent("fishing/winter/fail_cola", 64, "water_catch")
        data.addEvent("fishing/winter/fail_cola", 190, "drinking_cola")
        data.addEvent("fishing/winter/fail_cola", 279, "throw")
    }

    override fun getAnimNames(): List<String> {
        // Western culture gets the american cloth list without holiday or normal; other cultures
        // get holiday and normal.
        if (culture == Culture.WEST) {
            return listOf("cloth/american", "cloth/naked_flowers", "cloth/naked_gray", "cloth/naked_strip", "cloth/winter")
        }
        return listOf("cloth/holiday", "cloth/naked_flowers", "cloth/naked_gray", "cloth/naked_strip", "cloth/normal", "cloth/winter")
    }

    override fun resolveAnimName(animId: Int): Pair<String, String> {
        // Mood type 1 picks the happy variant, 2 the sad one, and any other value the plain
        // home-out animation.
        var animName = when(villageState.moodType()) {
            1 -> {
                "home_out/homeout_happy"
            }
            2 -> {
                "home_out/homeout_sad"
            }
            else -> {
                "home_out/home_out"
            }
        }
        // If the skeleton lacks the mood variant, the generic "home_out" animation is used
        // instead.
        if (!spineObject.state.hasAnimation(animName)) {
            animName = "home_out"
        }
        // The door animation is paired with the chosen body animation by comparing it against the
        // first two entries of AnimationPaths.homeOutAnimations().
        var animName2 = when(animName) {
            AnimationPaths.homeOutAnimations()[0] -> {
                "open_home_out_happy"
            }
            AnimationPaths.homeOutAnimations()[1] -> {
                "open_home_out_sad"
            }
            else -> {
                "open_home_out"
            }
        }
        // The door falls back to "open_home_out" when the house has no matching door animation, so
        // the pair always names a playable door animation.
        if (!getVillageArena().house.hasDoorAnimation(animName2)) {
            animName2 = "open_home_out"
        }
        return Pair(animName, animName2)
    }

    override val walkRangeStart: Float
        get() = widthFactor

    override val walkRangeMin: Float
        get() = actorHeight

    override fun setupAnimations() {
        // Sound events are registered only while idle is not blocked.
        if (!isIdleBlocked) {
            addAnimationEvents()
        }
        setCloth("cloth/holiday")
        // Tints the glare slot with the scene's light colour so the highlight matches the
        // lighting.
        spineObject.setSlotColor4("fx_0003_glare_1", sceneView.lightColor)
        getVillageArena().showActorTrace(this, landscapeModel.info.getBoolean("show_actor_trace"))
        val motionBuilder = ActorConfig()
        // The ranges scale with worldScale; for example, at worldScale 2 the start range is 39.6.
        motionBuilder.setStartRange(ValueRange(worldScale * 19.8f))
        motionBuilder.setEndRange(ValueRange(worldScale * 28.59f, worldScale * 11.15f))
        motionBuilder.setMinSteps(4)
        // Each walk takes between 4 and 15 steps, starts on its own and repeats.
        motionBuilder.setMaxSteps(15)
        motionBuilder.setAutoStart(true)
        motionBuilder.setRepeat(true)
        setMotionConfig(motionBuilder)
        // A separate run config named "run" at scale 3.
        val r = ActorConfig()
        r.setName("run")
        r.setScale(3f)
        setRunConfig(r)
    }

    override val walkRangeMax: Float
        get() = heightFactor

    override val isHidden: Boolean
        get() = if (sleepState.value) false else !isVisible

    fun runScript2(script: ScriptBase, callback: ((ScriptBase) -> Unit)? = null) {
        // The actor is bound at once, but the switch waits for the queued callback.
        script.setActor(this)
        queueCallback {
            // The callback finishes the current script and resets the target before
            // LeaveHomeScript runs. LeaveHomeScript then hands over to the target script and
            // passes on the callback.
            finishCurrentScript()
            script.resetState()
            val r1 = LeaveHomeScript()
            r1.setActor(this@GrandpaActor)
            r1.setNextScript(script, callback)
            this@GrandpaActor.runScript(r1)
        }
    }

    override fun doDispose() {
        shovelAction.dispose()
        fishingAction.dispose()
        patAction.dispose()
        woodAction.dispose()
        wellAction.dispose()
    }

    override fun resetPose() {
        // Clears the first unit value and returns the skeleton to its setup pose.
        unitValues[0] = ""
        spineObject.skeleton.setToSetupPose()
    }

    val isChickenLoaded: Boolean
         get() {
           // False while he is busy with a script, when no chicken child is a SpineActor, or when
           // the chicken has no script. Otherwise it reflects whether the chicken's spine object
           // is loaded.
           if (isBusyWithScript) {
               return false
           }
           val actor = sceneView.content.getChildByNameOrNull("chicken") as? SpineActor
               ?: return false
           val o = actor.script
           if (o == null) {
               return false
           }

           return actor.spineObject.isLoaded()
    }

    val nakedFlowersClothes: String
        get() {
            // On holidays in the Russia culture the "_p" variant of the flowers cloth is used.
            if (context.day.isHoliday && context.locale.culture == Culture.RUSSIA) {
                return "cloth/naked_flowers_p"
            }
            return "cloth/naked_flowers"
        }


    val villageState1: VillageState
        get() {
            return villageState
        }

    val motionBuilder1: ActorConfig
        get() {
            return motionBuilder
        }

    val shovelAction1: ShovelAction
        get() {
            return shovelAction
        }

    val fishingAction1: FishingAction
        get() {
            return fishingAction
        }

    val patAction1: PattyCakeAction
        get() {
            return patAction
        }

    val woodAction1: WoodcutterAction
        get() {
            return woodAction
        }

    val wellAction1: WellAction
        get() {
            return wellAction
        }

    /**
     * True only while he is visible, runs a GrandpaScript, and that script's current task is one
     * of the listed home tasks.
     */
    val isInHomeSequence: Boolean
        get() {
            if (isHidden) {
                return false
            }
            val script = script ?: return false
            val parent = script as? GrandpaScript ?: return false

            // The DirectScript home tasks count only when the script is a DirectScript.
            if (parent is DirectScript && listOf(DirectScript.ReturnHomeTask::class, DirectScript.StayHomeTask::class, DirectScript.LeaveHomeTask::class).contains(parent.taskRunner.currentTaskClass)) {
                return true
            }
            if (listOf(HomeEntryTask::class, WalkAnimations.WalkTask::class).contains(parent.taskRunner.currentTaskClass)) {
                return true
            }
            return false
        }

    fun startIntro() {
        // The mood indicator is added only when MpLogger.rd is set and AppFlags.hideDebugUi is
        // off.
        if (MpLogger.rd && !AppFlags.hideDebugUi) {
            addMoodIndicator()
        }
        // The intro script is queued rather than run directly. It is marked as intro and chains
        // into the wander loop.
        queueCallback {
            val script = LeaveHomeScript()
            script.markAsIntro()
            script.setNextScript(GrandpaWanderScript())
            runScript(script)
        }
    }

    /**
     * Starts his life anew: out of the house when he is in, then his life loop.
     */
    fun startGrandpaLife() {
        val script = LeaveHomeScript()
        script.setNextScript(GrandpaWanderScript())
        // Runs through runScriptLoaded, so the script starts once he is loaded.
        runScriptLoaded(script)
    }

    /**
     * Runs the scene [activity] in place of his current script once he is loaded; his life loop
     * goes on when it ends (not when it is cancelled).
     */
    fun runActivity(activity: ScriptBase) {
        runScriptLoaded(activity) { if (!it.isCancelled && !isDisposed) startGrandpaLife() }
    }

    /**
     * Wears the human skin over his cloth.
     */
    fun applyHumanSkin() {
        setSkinOverride("human")
    }

    /**
     * Wears the cloth skin [name] over his cloth of the day.
     */
    fun setClothes(name: String) {
        setSkinOverride(name)
    }

    fun pickMostCommonAction(): GrandpaScript {
        // Counts logged events per type id. LinkedHashMap keeps first-seen order, so on a tie
        // maxBy returns the type seen first.
        val map = LinkedHashMap<Int, Int>()
        getVillageArena().eventLog.forEachEvent(fun(it: ActorEvent) {
            val key = it.typeId
            val old = map[it.typeId]
            map[key] = if (old == null) 1 else (old + 1)
        })
        // Throws IllegalStateException when the event log is empty.
        check(!map.isEmpty())
        val r = map.maxBy { it.value }
        // The most common type id 25 gives DirectScript(1); any other most common type gives
        // ReturnScript.
        return if (r.key == 25) DirectScript(1) else ReturnScript()
    }

    public override fun createEntryTask(): WalkAnimations.Task {
        // Uses the default n of 1, so the entry task sets his direction to 1.
        return HomeEntryTask(this)
    }

    fun advanceVillage() {
        // Does nothing while he sleeps.
        if (sleepState.value) {
            return
        }

        // The script is chosen from the mood values before they are changed below. At stage 0 a
        // varied mood value above 0.5 gives DirectScript(3), otherwise DirectScript(0). At later
        // stages debug gives DirectScript(5), otherwise DirectScript(4).
        val script = if (villageState.moodStage() == 0) {
            val r = if (RandomUtil.vary(villageState.moodValue(), 0.1f, 0.0f) > 0.5f) 3 else 0
            DirectScript(r)
        } else {
            if (isDebug) DirectScript(5) else DirectScript(4)
        }
        // Stage 0 resets the mood value to 0.05. Later stages lower it by 0.1 but not below 0.05;
        // for example, 0.3 becomes 0.2 and 0.1 becomes 0.05.
        if (villageState.moodStage() == 0) {
            villageState.setMoodValue(0.05f)
        } else {
            villageState.setMoodValue(Math.max(0.05f, villageState.moodValue() - 0.1f))
        }

        launchScript(script)
    }

    fun playAnimation(animation: String, trackId: Int = 0) {
        // Wraps the animation in a ScriptPlayAnimation on the given track and launches it like any
        // other script.
        val script = ScriptPlayAnimation(animation).apply {
            setTrackId(trackId)
        }
        launchScript(script)
    }

    override val allAnimNames: Set<String?>
        get() = (super.allAnimNames + AnimationPaths.homeOutAnimations()).let {
            it + setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
        }

    fun setClothOverride(a: String?) {
        // Only stores the value. Unlike setSkinOverride it triggers no refresh, so it shows on the
        // next skin application.
        clothOverride = a
    }

    fun setSkinOverride(s: String?) {
        // An unchanged value returns early to avoid a needless refresh.
        if (skinOverride == s) {
            return
        }

        skinOverride = s
        refreshIfLoaded()
    }

    override fun getClothAnimation(): String {
        val c = landscape.context.locale.culture
        // Order matters: winter wins over everything, then hot dry weather, then western culture,
        // then the override, then holiday or normal. For example, a hot, rainy holiday day in a
        // non-western culture with no override gives "cloth/holiday".
        if (landscape.context.day.seasonId == "winter") {
            return if (c == Culture.WEST) "cloth/winter_american" else "cloth/winter"
        }
        if (context.weather.isHot) {
            if (!context.weather.isRaining) return nakedFlowersClothes
        }
        if (c == Culture.WEST) return "cloth/american"
        return clothOverride ?: if (context.day.isHoliday) "cloth/holiday" else "cloth/normal"
    }

    override fun applySkin() {
        // A disposed actor keeps its current skin.
        if (isDisposed) {
            return
        }

        setCloth(clothSkinName)
        val skeleton = spineObject.skeleton
        // The composite skin "current" holds the cloth skin and, if set, the override skin on top.
        // checkNotNull throws if the skeleton lacks either skin.
        val skin = CppSpineCompositeSkin("current")
        val skin2 = checkNotNull(skeleton.findSkin(clothSkinName))
        skin.addSkin(skin2)

        skinOverride?.let {
            val skin1 = checkNotNull(skeleton.findSkin(it))
            skin.addSkin(skin1)
        }
        compositeSkin = skin
    }

    override fun onUpdate() {
        // The village mood is advanced on every actor update.
        villageState.update()
    }

    /**
     * House-entry step of his walk. onEnter picks an entry scene, starts his track and the door
     * animation together, and may bring in the pig.
     */
    class HomeEntryTask(grandpa: GrandpaActor, n: Int = 1) : WalkAnimations.Task() {
        private val grandpaRef: GrandpaActor = grandpa
        private val direction = n

        val world: VillageArena
            get() {
                return grandpaRef.getVillageArena()
            }

        private val pig: Pig
            get() {
                return world.pig
            }

        /**
         * In quick mode the plain entry is always used. Scene 1 needs "home_in/scene" and scene 2
         * needs "home_in/scene_pig2"; a missing scene falls back to the plain entry.
         */
        private fun pickHomeAnimation(i: Int): Pair<String, String> {
            val state = grandpaRef.spineObject.state
            if (!grandpaRef.isQuickMode()) {
                if (i != 1) {
                    if (i == 2) {
                        if (state.hasAnimation("home_in/scene_pig2")) {
                            return Pair("home_in/scene_pig2", "open_scene_pig2")
                        }
                    } else if (i == 3 && state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_with_pan")
                    }
                } else if (state.hasAnimation("home_in/scene")) {
                    return Pair("home_in/scene", "open_home_in_scene")
                }
            }

            // Prefers "home_in/direct" and falls back to "home_in" when the skeleton lacks it.
            val animName = if (!state.hasAnimation("home_in/direct")) "home_in" else "home_in/direct"
            return Pair(animName, "open_home_in")
        }

        public override fun onEnter() {
            grandpaRef.direction = direction

            // 0: direct entry, 1: door scene, 2: scene with the pig
            val entryPick = ArrayList<Int>().apply {
                add(0)
                if (isStarted() && !grandpaRef.isQuickMode()) {
                    add(1)
                    if (!pig.isOccupied()) {
                        add(2)
                    }
                }
            }.random()

            val house = world.house
            val door = checkNotNull(house.door)
            val doorPoint = door.worldPositionXZ

            // A pair already set on the task wins over the random pick.
            val a = pair ?: pickHomeAnimation(entryPick)

            // The duration is set only when not already given. Entry 1 lasts 3, entry 2 lasts
            // 286/30, about 9.53, and the plain entry lasts 1.
            if (timeLeft.isNaN()) {
                val r = when (entryPick) {
                    1 -> 3f
                    2 -> (286 / 30f)
                    3 -> (286 / 30f)
                    else -> 1f
                }
                timeLeft = r
            }

            val a2 = owner.spineController.startTrack(0, a.first, false)

            // Both track entries are recorded together in trackLinks only when each animation
            // actually started.
            val a3 = world.house.startDoorAnimation(a.second, owner.timeScale)
            if (a2 != null && a3 != null) {
                owner.trackLinks.add(Pair(a2, a3))
            }

            if (entryPick == 2) {
                // The pig is set up inside its own queued callback. It appears facing direction 2
                // at his X, one unit past the door on Z.
                pig.queueCallback {
                    pig.appear()
                    pig.direction = 2
                    pig.worldX = grandpaRef.worldX
                    pig.worldZ = doorPoint.coords()[1] + 1
                    // Picks sound 3, 4 or 5 and plays it after a delay of 4000, computed as 120000
                    // / 30.
                    val soundIndex = Random.nextInt(3, 6)
                    owner.soundPlayer.playDelayed((120000 / 30f).toLong(), "pig$soundIndex.ogg")
                    val doorAnimation = listOf("scene/open_door", "scene/open_door2").random(Random)
                    val pigEntry = pig.spineObject.setAnimation(0, doorAnimation, false, true)
                    pigEntry.setTimeScale(owner.timeScale)
                    // The pig's script finishes when its door animation completes, and its entry
                    // is linked to his track when that track exists.
                    pigEntry.runOnComplete { pig.finishCurrentScript() }
                    if (a2 != null) {
                        owner.trackLinks.add(Pair(a2, pigEntry))
                    }
                    // Updating with zero time applies the pig's first pose at once.
                    pig.spineObject.update(0f)
                }
            }

            if (entryPick == 3) {
                val pan = world.grandma
                pan.direction = 2
                pan.runScript(PanDoorScript(pan, doorPoint))
            }

            // The house idle animation loops after the entry has been set up.
            world.house.playHouseAnimation("idle", 1f, true)
        }
    }

    companion object {
        private val SPORT_CLOTHES = arrayOf("cloth/sport2", "cloth/sport", "cloth/winter", "cloth/winter2", "cloth/american", "cloth/rain")
        private val JOY_ANIMATIONS = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        /**
         * Returns the shared JOY_ANIMATIONS array itself.
         */
        fun getJoyAnimations(): Array<String> {
            return JOY_ANIMATIONS
        }
    }
}
