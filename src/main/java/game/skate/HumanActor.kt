package game.skate

import app.actions.Arena
import app.actions.ArenaActor
import app.actions.ArenaSoundPlayer
import app.landscape.tasks.Landscape
import engine.startTrack
import game.actor.ActorConfig
import geom.Point
import platform.BuildFlags
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import spine.actor.SpineActor
import village.VillageArena
import yo.lib.mp.gl.landscape.context.Culture
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A person of the village (grandpa, grandma): a spine actor dressed in a cloth skin chosen by
 * season, weather and culture, who walks about, leaves home and comes back through the house
 * door. Subclasses set their skeleton and walk settings in their constructor and run
 * [WalkAnimations] scripts.
 */
abstract class HumanActor(arena: Arena) : ArenaActor(arena) {
    companion object {
        /**
         * Paths of the human exclamation sounds (without extension), e.g. for a magic moment.
         */
        fun soundNames(): Array<String> = arrayOf("village/yess", "village/soft_clap_1", "village/soft_clap_2")
    }

    /**
     * The skeleton asset (loaded from "<name>.zip").
     */
    var spineName: String = ""
        set(value) {
            field = value
            setAssetName(value)
        }

    @JvmName("applySpineName")
    fun setSpineName(value: String) {
        spineName = value
    }

    /**
     * The animation played while standing.
     */
    var defaultAnim: String = "idle/default"

    @JvmName("applyDefaultAnim")
    fun setDefaultAnim(value: String) {
        defaultAnim = value
    }

    private var skinSet: Array<String> = emptyArray()
    private var animationMap: Map<String, Int> = emptyMap()

    /**
     * The animation looped while walking.
     */
    var walkAnim = "walk/default"
        private set

    private var idleSpeed = 1
    private var rainCloth: String? = null
    private var clothSet: Array<String> = emptyArray()
    private var alphaSlots: Array<String> = emptyArray()
    private var walkRangeStartValue = 0f
    private var walkRangeMinValue = 0f
    private var walkRangeMaxValue = 1f
    private var runSpeed = 1f
    private var showTrace = false
    private var motionConfig: ActorConfig? = null

    /**
     * The cloth skin worn now, set by [setCloth].
     */
    var cloth: String? = null
        private set

    /**
     * Set while sound events of the animations are not to be added.
     */
    var isIdleBlocked = false

    /**
     * True while the human sleeps at home; he then counts as present though not shown.
     */
    val sleepState = ObservableValue(false)

    /**
     * Speed of the animations and moves of this human (2 plays them twice as fast).
     */
    var timeScale = 1f

    /**
     * Pairs of tracks played together, the second following the time of the first (e.g. the
     * actor entering home and the door opening); a pair is dropped once its first track ends.
     */
    val trackLinks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /**
     * The skin combining the cloth and its extras, shown on the skeleton.
     */
    var compositeSkin: CppSpineCompositeSkin? = null
        @JvmName("compositeSkinValue") get
        @JvmName("applyCompositeSkin") set(value) {
            field = value
            setCompositeSkin(value)
        }

    private var humanLoaded = false

    private val tickListener: (Any?) -> Unit = { onHumanTick() }

    /**
     * The frame clock [onUpdate] runs on, once the skeleton has loaded.
     */
    private var humanTicker: rs.lib.mp.pixi.Ticker? = null

    init {
        getActivateTrigger().add { _: Any? -> onHumanLoaded() }
    }

    /**
     * The skeleton files (besides the main one) the actor loads.
     */
    fun setSkinSet(value: Array<String>) {
        skinSet = value
        setExtraPaths(value)
    }

    fun setSkeleton(name: String) {
        setAtlasName(name)
    }

    /**
     * The track each named animation group plays on.
     */
    fun setAnimationMap(value: Map<String, Int>) {
        animationMap = value
    }

    fun getAnimationTrack(group: String): Int = animationMap[group] ?: 0

    fun setWalkAnim(value: String) {
        walkAnim = value
    }

    /**
     * Time scale of the standing animation.
     */
    fun setIdleSpeed(value: Int) {
        idleSpeed = value
    }

    /**
     * The cloth worn in the rain, when the skeleton has it.
     */
    fun setClothOverrideDefault(value: String?) {
        rainCloth = value
    }

    fun setClothSet(value: Array<String>) {
        clothSet = value
    }

    /**
     * Slots (hats) whose alpha follows the skin: hidden when the worn skin has no attachment for
     * them.
     */
    fun setAlphaSlots(value: Array<String>) {
        alphaSlots = value
    }

    fun setWalkRangeStart(value: Float) {
        walkRangeStartValue = value
    }

    fun setWalkRangeMin(value: Float) {
        walkRangeMinValue = value
    }

    fun setWalkRangeMax(value: Float) {
        walkRangeMaxValue = value
    }

    /**
     * How much faster than walking the human runs.
     */
    fun setRunSpeed(value: Float) {
        runSpeed = value
    }

    fun getRunSpeed(): Float = runSpeed

    fun setShowTrace(value: Boolean) {
        showTrace = value
    }

    fun isShowTrace(): Boolean = showTrace

    /**
     * The walk motion; it is also the config used to name the walk animations.
     */
    fun setMotionConfig(value: ActorConfig) {
        motionConfig = value
        setFallbackConfig(value)
    }

    fun getMotionConfig(): ActorConfig? = motionConfig

    /**
     * Share of the viewport width where walks to a random spot start and end
     * ([walkRangeStart]..[walkRangeMax]); [walkRangeMin] is the least walk length.
     */
    open val walkRangeStart: Float
        get() = walkRangeStartValue

    open val walkRangeMin: Float
        get() = walkRangeMinValue

    open val walkRangeMax: Float
        get() = walkRangeMaxValue

    /**
     * World units walked per second: the walk distance of one walk cycle over its duration.
     */
    open val walkSpeed: Float
        get() {
            val duration = spineObject.state.getAnimationDuration(walkAnim)
            val distance = getWalkDistance() * getBaseScale()
            return if (duration > 0f) distance / duration else distance
        }

    /**
     * The scale the human's world sizes are given in.
     */
    val worldScale: Float
        get() = scale

    /**
     * The landscape the human lives in, with its info.
     */
    val landscapeModel = LandscapeModel()

    inner class LandscapeModel {
        val landscape: Landscape
            get() = this@HumanActor.landscape

        val info: LandscapeInfo
            get() = landscape.requireInfo()
    }

    /**
     * The display the human is drawn in: its own container and the light it is lit by.
     */
    val sceneView = SceneView()

    inner class SceneView {
        val content: DisplayObjectContainer
            get() = this@HumanActor

        /**
         * The colour of the landscape light (0xRRGGBB).
         */
        val lightColor: Int
            get() = contextState.color
    }

    val culture: Culture
        get() = context.locale.culture

    val isDebug: Boolean
        get() = BuildFlags.isDebug()

    /**
     * Names of the animations playing on the tracks.
     */
    val unitValues: Array<String>
        get() = getTrackAnimNames()

    /**
     * Whether a script that is still in control runs the human.
     */
    open val isBusyWithScript: Boolean
        get() {
            val s = script ?: return false
            return !s.isFinished && !s.controller.isFinished
        }

    /**
     * The village the human lives in.
     */
    fun getVillageArena(): VillageArena = getArena() as VillageArena

    /**
     * Where the house door stands (world x and z).
     */
    fun getDoorPoint(): Point = checkNotNull(getVillageArena().house.door).worldPositionXZ

    /**
     * The animations are controlled by the actor itself.
     */
    val spineController: SpineActor
        get() = this

    val soundPlayer: ArenaSoundPlayer
        @JvmName("soundPlayerValue") get() = getSoundPlayer()

    /**
     * In quick mode (while the landscape is not played) scenes are cut short.
     */
    fun isQuickMode(): Boolean = !isPlayState

    /**
     * The skins (cloths) the human may wear.
     */
    open fun getAnimNames(): List<String> = clothSet.toList()

    /**
     * The animation of the human leaving home and the matching door animation.
     */
    open fun resolveAnimName(animId: Int): Pair<String, String> = getTrackScript(animId)

    /**
     * The task playing the human's entering home.
     */
    open fun createEntryTask(): WalkAnimations.Task = getScriptBuilder()

    /**
     * Animations the human needs: the locomotion ones, the standing and the walk one.
     */
    open val allAnimNames: Set<String?>
        get() = getLocomotionAnimations() + setOf<String?>(defaultAnim, walkAnim)

    /**
     * Called once, when the skeleton has loaded, before the skin is applied.
     */
    protected open fun setupAnimations() {}

    /**
     * The cloth for the day; subclasses pick it by season, weather and culture.
     */
    open fun getClothAnimation(): String = clothSet.firstOrNull() ?: ""

    /**
     * The cloth to wear now: the rain cloth while it rains (when the skeleton has it), otherwise
     * [getClothAnimation].
     */
    val clothSkinName: String
        get() {
            val rain = rainCloth
            if (rain != null && context.weather.isRaining && spineObject.skeleton.findSkin(rain) != null) {
                return rain
            }
            return pickSkin()
        }

    fun setCloth(name: String) {
        cloth = name
    }

    /**
     * Dresses the human in [clothSkinName]; the alpha slots the skin has nothing for are hidden.
     */
    open fun applySkin() {
        if (isDisposed) return
        val name = clothSkinName
        setCloth(name)
        setSkinName(name)
        applyAlphaSlots()
    }

    protected fun applyAlphaSlots() {
        val skeleton = spineObject.skeleton
        for (slot in alphaSlots) {
            if (!skeleton.hasSlot(slot)) continue
            spineObject.setSlotAlpha(slot, if (skeleton.getAttachment(slot) != null) 1f else 0f)
        }
    }

    /**
     * Applies the skin again when the skeleton is loaded.
     */
    fun refreshIfLoaded() {
        if (isLoaded() && !isDisposed) applySkin()
    }

    /**
     * Called every frame while the human is loaded.
     */
    open fun onUpdate() {}

    /**
     * Runs [script] once the skeleton is loaded.
     */
    fun launchScript(script: Script) {
        queueCallback { runScript(script) }
    }

    /**
     * Plays the walk animation in a loop.
     */
    fun startWalk() {
        startTrack(0, walkAnim, true)?.setTimeScale(timeScale)
    }

    /**
     * Stops walking and plays the standing animation.
     */
    fun stopWalk() {
        standIdle()
    }

    private var homeTransition: walking.HomeTransition? = null

    /**
     * The home-out / home-in animations of the running scene, null for the usual ones (H13).
     */
    fun setHomeTransition(value: walking.HomeTransition?) {
        homeTransition = value
    }

    fun getHomeTransition(): walking.HomeTransition? = homeTransition

    fun standIdle() {
        val entry = startTrack(0, defaultAnim, true) ?: startTrack(0, "idle/default", true) ?: return
        entry.setTimeScale(idleSpeed * timeScale)
    }

    /**
     * A world x for a walk to a random spot, within the walk range of the viewport.
     */
    fun pickWalkTargetX(): Float {
        val range = getViewportWorldXRange()
        val f = walkRangeStart + Math.random().toFloat() * (walkRangeMax - walkRangeStart)
        val x = range.min + f * (range.max - range.min)
        if (Math.abs(x - worldX) >= walkRangeMin) return x
        return if (x > worldX) worldX + walkRangeMin else worldX - walkRangeMin
    }

    private fun onHumanLoaded() {
        if (humanLoaded || isDisposed) return
        humanLoaded = true
        setupAnimations()
        onInit()
        applySkin()
        val t = landscape.getRenderer().ticker
        t.onTick.add(tickListener)
        humanTicker = t
    }

    private fun onHumanTick() {
        if (isDisposed) return
        val it = trackLinks.iterator()
        while (it.hasNext()) {
            val (first, second) = it.next()
            if (first.isComplete || first.isStopped) {
                it.remove()
                continue
            }
            second.trackTime = first.trackTime
        }
        updateAnimations()
        onUpdate()
    }

    /**
     * The cloth skin worn until the skin is picked ([pickSkin]) on load.
     */
    var skin: String?
        get() = cloth
        set(value) {
            if (value != null) setCloth(value)
        }

    /**
     * The cloth worn in the rain, as [setClothOverrideDefault] sets it.
     */
    var pendingAnimation: String?
        get() = rainCloth
        set(value) = setClothOverrideDefault(value)

    /**
     * Cloth skins that stand for the world side (e.g. "russian"); [pickSkin] chooses among them.
     */
    var skipAnims: Array<String> = emptyArray()

    /**
     * The side of the world the human lives in.
     */
    val worldSide: Culture
        get() = culture

    /**
     * Faces [value] (1 left, 2 right) now and whenever the actor is reset.
     */
    fun setStartDirection(value: Int) {
        defaultDirection = value
        direction = value
    }

    private var bodyHeight = 0f
    private var bodyWidth = 0f
    private var bodyDepth = 0f

    /**
     * The size of the body in world units, at scale 1.
     */
    fun setBodyHeight(value: Float) {
        bodyHeight = value
    }

    fun setBodyWidth(value: Float) {
        bodyWidth = value
    }

    fun setBodyDepth(value: Float) {
        bodyDepth = value
    }

    fun getBodyHeight(): Float = bodyHeight * worldScale

    fun getBodyWidth(): Float = bodyWidth * worldScale

    fun getBodyDepth(): Float = bodyDepth * worldScale

    /**
     * The speed factor of the human's animations and walk, before [timeScale].
     */
    var baseSpeed = 1f

    @JvmName("applyBaseSpeed")
    fun setBaseSpeed(value: Float) {
        baseSpeed = value
    }

    /**
     * When set, the human is drawn at whole pixels.
     */
    var snapToGrid = false

    @JvmName("applySnapToGrid")
    fun setSnapToGrid(value: Boolean) {
        snapToGrid = value
    }

    /**
     * How far (0..1) the walk is blended into the animation now playing.
     */
    var blendSpeed = 1f

    /**
     * The cloth to wear now, when it does not rain; by default [getClothAnimation].
     */
    open fun pickSkin(): String = getClothAnimation()

    /**
     * The animation of the human leaving home by way [index] and the matching door animation.
     */
    open fun getTrackScript(index: Int): Pair<String, String> = Pair("home_out", "open_home_out")

    /**
     * The task of the human entering home: plays its pair of animations (the human's and the
     * door's).
     */
    open fun getScriptBuilder(): WalkAnimations.Builder = WalkAnimations.Builder().also {
        it.pair = Pair("home_in", "open_home_in")
    }

    /**
     * Called once, when the skeleton has loaded, before the skin is picked.
     */
    open fun onInit() {}

    /**
     * The time scale [animation] plays at.
     */
    open fun getAnimSpeed(animation: String): Float = baseSpeed * timeScale

    /**
     * The time scale at which [animation] covers [distance] while moving at [speed]: the speed
     * itself when it has no length or there is no distance.
     */
    fun computeInertiaOffset(animation: String, speed: Float, distance: Float): Float {
        val duration = spineObject.state.getAnimationDuration(animation)
        if (duration <= 0f || distance <= 0f) return speed
        return speed * duration / distance
    }

    /**
     * Sets the config used when no other is active.
     */
    fun applyConfig(config: ActorConfig) {
        setFallbackConfig(config)
    }

    private val namedConfigs = HashMap<String, ActorConfig>()

    /**
     * Adds a config under its name; the one named "run" is used for running.
     */
    fun addConfig(config: ActorConfig) {
        val name = config.name ?: return
        namedConfigs[name] = config
        if (name == "run") setRunConfig(config)
    }

    fun getConfig(name: String): ActorConfig? = namedConfigs[name]

    val landscapeInfo: LandscapeInfo
        get() = landscape.requireInfo()

    /**
     * The scene that places the human and gives its scripts, or null.
     */
    var scriptProvider: Any? = null
        @JvmName("applyScriptProviderValue") set

    fun setScriptProvider(value: Any?) {
        scriptProvider = value
    }

    /**
     * Moves the human to [pos] (world x, z).
     */
    fun setWorldPos(pos: geom.Vector2) {
        worldX = pos.x
        worldZ = pos.y
    }

    /**
     * Called every frame, before [onUpdate], while the human is loaded.
     */
    open fun updateAnimations() {}

    /**
     * Names of the animations playing on the tracks.
     */
    val currentAnimations: Array<String>
        get() = getTrackAnimNames()

    override fun dispose() {
        humanTicker?.onTick?.remove(tickListener)
        humanTicker = null
        trackLinks.clear()
        super.dispose()
    }

    // ---- H12: where the human looks ----

    /**
     * RANDOM: the head turns about by itself; TARGET: it follows [targetActor].
     */
    enum class HeadMode {
        RANDOM,
        TARGET
    }

    var headMode = HeadMode.RANDOM
        private set

    /**
     * The actor the head follows in TARGET mode.
     */
    var targetActor: Any? = null
        private set

    private var headUntil = 0L

    /**
     * Sets how the head moves: following [target] for [durationMs] (0: until changed), or at
     * random.
     */
    fun setHeadMode(mode: HeadMode, target: Any? = null, durationMs: Long = 0L) {
        headMode = mode
        targetActor = if (mode == HeadMode.TARGET) target else null
        headUntil = if (durationMs > 0L) time.TimeUtils.now() + durationMs else 0L
    }

    /**
     * The head mode now: TARGET falls back to RANDOM once its time is over.
     */
    fun currentHeadMode(): HeadMode {
        if (headMode == HeadMode.TARGET && headUntil != 0L && time.TimeUtils.now() > headUntil) {
            setHeadMode(HeadMode.RANDOM)
        }
        return headMode
    }

    // ---- Free walk on headings (grandpa's mushroom walk) ----

    /**
     * The heading the human walks on, in degrees ([geom.Angles]).
     */
    var angle = 0

    /**
     * The motion the human is in ("walk"), as [startMotion] set it.
     */
    var motionName = ""

    /**
     * The walk set a scene gives the human in place of his own walk, or null.
     */
    var animSet: figure.AnimSet? = null

    /**
     * The animations a scene gives the human for leaving and entering home, or null.
     */
    var homeAnims: human.HomeAnims? = null

    val skeleton: rs.lib.mp.spine.SpineObject
        get() = spineObject

    fun startMotion(name: String) {
        motionName = name
    }

    /**
     * The step of [length] along heading [angle].
     */
    fun angleDelta(angle: Int, length: Float): geom.Vector2 {
        val r = Math.toRadians(angle.toDouble())
        return geom.Vector2((Math.cos(r) * length).toFloat(), (Math.sin(r) * length).toFloat())
    }

    fun angleText(): String = "$angle"

    /**
     * Turns the human to heading [value]; a heading with a side faces him that way.
     */
    fun setFacingAngle(value: Int) {
        angle = geom.Angles.normalize(value)
        val side = geom.Angles.sideOf(angle)
        if (side != 0) direction = side
    }

    /**
     * The world x the viewport's side 1 or 2 shows at the human's depth.
     */
    fun viewportWorldX(side: Int): Float = getArena().getViewportSideWorldX(side, worldZ)

    /**
     * The world x just past the viewport's side 1 or 2 at the human's depth, where he is out of sight.
     */
    fun viewportSideWorldX(side: Int): Float = getOffViewportWorldX(side, worldZ)
}
