package village

import app.actions.Arena
import app.actions.ArenaActor
import app.tasks.CallbackTask
import app.tasks.ScriptTask
import game.actor.ActorConfig
import game.actor.ActorTransition
import rs.core.task.Task
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * An animal of the village: a spine actor whose skeletons load from the archive [baseFolder],
 * that walks at [moveSpeed] times [baseSpeed], runs at the run distance, and changes its [Pose]
 * through the task [createPoseAction] gives.
 */
abstract class Animal(arena: Arena) : ArenaActor(arena) {
    /**
     * The kind of animal, e.g. "cat".
     */
    var animalKind = ""

    /**
     * The archive (under the landscape's folder) the skeletons load from.
     */
    var baseFolder = ""
        set(value) {
            field = value
            setAssetName(value)
        }

    /**
     * The skeleton files read from the archive.
     */
    @JvmName("applySkeletonFiles")
    fun setSkeletonFiles(files: Array<String>) {
        setExtraPaths(files)
    }

    /**
     * The animation played when nothing else is.
     */
    @get:JvmName("defaultAnimationValue") @set:JvmName("setDefaultAnimationValue")
    var defaultAnimation = ""

    private var defaultSkin: String? = null

    /**
     * Sets the skin the animal wears by default, restored by [restoreDefaultSkin].
     */
    fun setSkin(skin: String) {
        defaultSkin = skin
        setSkinName(skin)
    }

    var flipState: Int
        @JvmName("flipStateValue") get() = getFlipState()
        @JvmName("flipStateValue") set(value) = setFlipState(value)

    /**
     * When false the skeleton's "shadow" slot is hidden once it loads.
     */
    var isShadowEnabled = false

    /**
     * Walking speed at [baseSpeed] 1.
     */
    var moveSpeed = 0f

    /**
     * A factor on [moveSpeed].
     */
    var baseSpeed = 1f

    /**
     * The config used for running.
     */
    var actorConfig: ActorConfig
        get() = getRunConfig()
        set(value) = setRunConfig(value)

    /**
     * The animations that take the animal from one gait to another, by (from, to).
     */
    var transitions: Map<Pair<String, String>, ActorTransition> = emptyMap()

    /**
     * The farthest the animal goes in one walk.
     */
    var maxDistance = 0f

    var isDirectional: Boolean
        @JvmName("isDirectionalValue") get() = isDirectional()
        @JvmName("setDirectionalValue") set(value) = setDirectional(value)

    val runDistance: Float
        @JvmName("runDistanceValue") get() = getRunDistance()

    val defaultConfig: ActorConfig
        get() = getFallbackConfig()

    val skeleton: SpineObject
        get() = spineObject

    /**
     * The pose the animal is in.
     */
    var pose = Pose.STAND
        private set

    /**
     * The pose a pose change ended in; setting it makes it the current [pose].
     */
    var targetPose: Pose
        get() = pose
        set(value) {
            pose = value
        }

    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        val transition = transitions[Pair(cur, next)] ?: return super.getTransitionAnimations(cur, next)
        return arrayOf(transition.animation)
    }

    /**
     * The speed the animal moves at [alpha] (0..1) through the animation [animationName]: walking
     * speed for walk animations, the run distance for run animations, none otherwise.
     */
    open fun computeAnimDistance(animationName: String, alpha: Float): Float {
        return when {
            animationName.startsWith("run/") -> runDistance
            animationName.startsWith("walk/") -> moveSpeed * baseSpeed
            else -> 0f
        }
    }

    /**
     * The length of [animation] in seconds, 0 when the skeleton has no such animation.
     */
    open fun getAnimDuration(animation: String): Float {
        return spineObject.state.getAnimationDuration(animation)
    }

    /**
     * The time the stop animation [animationName] keeps the animal moving at [speed]: it moves
     * only through the first [moveFraction] of the animation, and not at all at no speed.
     */
    fun computeStopDuration(animationName: String, speed: Float, moveFraction: Float): Float {
        if (speed <= 0f) return 0f
        return spineObject.state.getAnimationDuration(animationName) * moveFraction
    }

    /**
     * Whether the animal's script takes up the activity [request]; none by default.
     */
    open fun acceptsScriptRequest(request: String): Boolean = false

    /**
     * Gives the animal a random look (skin, colours) when it is spawned; nothing by default.
     */
    open fun randomizeLook() {}

    /**
     * Puts the default skin back on.
     */
    open fun restoreDefaultSkin() {
        val skin = defaultSkin ?: return
        applySkin(skin)
    }

    /**
     * Loads the sounds of this kind of animal.
     */
    open fun applyAnimalSounds() {
        landscape.context.loadSounds(animalKind)
    }

    /**
     * The step taking the animal from its pose to [pose]; by default the pose changes at once.
     */
    open fun createPoseAction(pose: Pose): ScriptTask = CallbackTask { targetPose = pose }

    override fun onLandscapeReady(landscapeInfo: LandscapeInfo) {
        super.onLandscapeReady(landscapeInfo)
        if (!isShadowEnabled && spineObject.skeleton.hasSlot("shadow")) {
            spineObject.setSlotAlpha("shadow", 0f)
        }
        restoreDefaultSkin()
        applyAnimalSounds()
        setupSpineEvents()
        loadLandscapeInfo(landscapeInfo)
    }

    // The members below are those DogActor uses (H6).

    /**
     * The arena the animal lives in.
     */
    @get:JvmName("arenaValue")
    val arena: Arena
        get() = getArena()

    /**
     * The arena hosting the animal and the items it carries.
     */
    val host: Arena
        get() = getArena()

    /**
     * The skeleton object the animal is drawn with.
     */
    val spineActor: SpineObject
        get() = spineObject

    /**
     * Sets [defaultAnimation], which loops on track 0 from each activation.
     */
    fun setStartAnimation(name: String) {
        defaultAnimation = name
    }

    /**
     * The archive holding the skeleton and its atlas: [baseFolder].
     */
    fun setSkeletonAtlas(name: String) {
        baseFolder = name
    }

    /**
     * The atlas (and so texture) the skeleton is drawn with, without ".atlas".
     */
    fun setTextureName(name: String) {
        setAtlasName("$name.atlas")
    }

    /**
     * How many looks (skin variants) the animal has.
     */
    var variantCount = 1

    var shadowVisible: Boolean
        get() = isShadowEnabled
        set(value) {
            isShadowEnabled = value
        }

    /**
     * Whether other actors keep out of the animal's way.
     */
    var isCollidable = false

    /**
     * The walking speed at [baseSpeed] 1: [moveSpeed].
     */
    var maxSpeed: Float
        get() = moveSpeed
        set(value) {
            moveSpeed = value
        }

    /**
     * Scales the walking speed when move lengths are measured.
     */
    var speedScale = 1f

    val walkSpeed: Float
        get() = moveSpeed * baseSpeed

    val runSpeed: Float
        get() = runDistance

    var stateTransitions: Map<Pair<String, String>, ActorTransition>
        get() = transitions
        set(value) {
            transitions = value
        }

    val currentScript: Script?
        get() = script

    /**
     * The last entry played on each track.
     */
    val trackEntries: Array<SpineTrackEntry?>
        @JvmName("trackEntriesValue") get() = getTrackEntries()

    val isReady: Boolean
        get() = isLoaded()

    val landscapeInfo: LandscapeInfo
        get() = landscape.requireInfo()

    /**
     * The animation names on the tracks now, track 0 first.
     */
    fun getCurrentMove(): Array<String> = getTrackAnimNames()

    /**
     * Whether the animal takes up the activity [request]: [acceptsScriptRequest] by default.
     */
    open fun checkRequest(request: String): Boolean = acceptsScriptRequest(request)

    override fun acceptsActivity(request: String): Boolean = checkRequest(request)

    /**
     * Adds the skeleton's events and colours its slots; called once the skeleton loads (before
     * [isReady]) and on each activation.
     */
    protected open fun setupSpineEvents() {}

    /**
     * Reads what the animal keeps in the landscape info; called once the skeleton loads.
     */
    protected open fun loadLandscapeInfo(landscapeInfo: LandscapeInfo) {}

    /**
     * Called after the skin and pose were reset to the setup pose.
     */
    protected open fun onSkinReset() {}

    /**
     * Asks the landscape for the assets the animal needs besides its skeleton.
     */
    protected open fun requestAssets() {}

    /**
     * The step changing the pose to [pose]: [createPoseAction] by default.
     */
    open fun createChangePose(pose: Pose): ScriptTask = createPoseAction(pose)

    /**
     * The animations the animal plays besides its gaits.
     */
    open fun getAnimationNames(): Set<String> = getLocomotionAnimations()

    /**
     * The distance the move [moveName] covers.
     */
    open fun getAnimationDuration(moveName: String): Float =
        calcAnimationLength(moveName, getAnimationOffset(moveName, 0.5f), 1f)

    /**
     * The distance covered by the animation played at [speed], times [factor] (the mean speed
     * over the animation as a part of [speed]).
     */
    fun calcAnimationLength(animationName: String, speed: Float, factor: Float): Float =
        spineObject.state.getAnimationDuration(animationName) * speed * factor

    /**
     * Makes [skin] the skin in use; the one in use before is freed.
     */
    fun setActiveSkin(skin: CppSpineCompositeSkin) {
        setCompositeSkin(skin)
    }

    /**
     * Loads the skeleton, then places the animal in the viewport and runs its start script.
     */
    fun scheduleStartScript() {
        whenReady {
            if (isDisposed) return@whenReady
            placeAtRandomEntrance()
            runScript(createStartScript())
        }
    }

    /**
     * The script the animal starts with: it wanders about.
     */
    protected open fun createStartScript(): Script = AnimalScript("${name}_start").also { it.prepare() }

    override fun async(): Task? {
        requestAssets()
        return super.async()
    }

    override fun onSetupComplete() {
        super.onSetupComplete()
        setupSpineEvents()
        val animation = defaultAnimation
        if (animation != "" && spineObject.state.hasAnimation(animation)) {
            setAnimation(0, animation, true)
        }
    }

    override fun onPoseReset() {
        super.onPoseReset()
        onSkinReset()
    }

    // H12: state the cat's scenes (UFO abduction) set on an animal.
    /**
     * The speed of the animal's animations while a scene drives it; NaN for its normal speed.
     */
    var animalSpeed = Float.NaN
        set(value) {
            field = value
            setSpeedFactor(if (value.isNaN()) 1f else value)
        }

    /**
     * Set while the animal is away from its level (e.g. taken by the UFO).
     */
    private val levelFlag = LevelFlag()

    fun getLevelFlag(): LevelFlag = levelFlag

    override fun resetState() {
        super.resetState()
        // Put back by a reset (the UFO's pet scenes, the arena's relaunch), it is on its level again.
        levelFlag.set(false)
    }

    class LevelFlag {
        private var value = false

        fun get(): Boolean = value

        fun set(value: Boolean) {
            this.value = value
        }
    }

    /**
     * Whether something other than its scripts controls the animal (its external control).
     */
    val isSuspended: Boolean
        get() = externalControl.value

    fun setSuspended(value: Boolean) {
        externalControl.value = value
    }

    /**
     * The way the animal moves: "walk" or "run".
     */
    var gait = "walk"
        private set

    fun setGait(value: String) {
        gait = value
    }

    var isPaused = false
        private set

    fun setPaused(value: Boolean) {
        isPaused = value
    }

    companion object {
        /**
         * The names of the [count] numbered sounds [prefix]1..: ("village/clap_", 2, 1) gives
         * village/clap_1, village/clap_2. (H12)
         */
        fun soundsFor(prefix: String, count: Int, start: Int): Array<String> =
            util.FrameNameGenerator.generate(prefix, count, start)
    }
}
