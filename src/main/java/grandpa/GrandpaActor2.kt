package grandpa

import app.tasks.SpineAnimationAction
import game.skate.WalkAnimations
import spine.actor.SpineActor
import village.grandma.Grandma
import app.motion.WalkToPointAction
import app.tasks.ScriptAction
import game.skate.HumanActor
import village.VillageArena
import engine.startTrack

abstract class GrandpaActor2 : WalkAnimations {
    constructor(id: String) : super(id) {
        // Inertia is turned off for every subclass, so speed changes apply at once.
        motion.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    override fun isAnimationAllowed(baseAnim: String): Boolean {
        // Any base animation whose name contains "home" is refused here; all others are left to
        // the parent rule.
        if (baseAnim.contains("home")) return false
        return super.isAnimationAllowed(baseAnim)
    }

    val animations: Grandma
        get() = activateActor().grandmaAnimations

    val grandpa: Grandpa
        get() = actor as Grandpa

    protected val grandpaSprite
        get() = grandpa.villageState1

    protected fun playUmbrellaAnimation() {
        activateActor().actorFactory.loadAnimation("grandpa", "umbrella", "animation", 1f)
    }

    override fun onInitialize() {
        super.onInitialize()
        // No-op handlers on both actors
        baseActor.addCallback { _ -> }
        animations.addCallback { _ -> }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // The umbrella end clip starts with no blend from whatever was playing.
        if (next == "umbrella/end_left") return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun onRefresh() {
        super.onRefresh()
    }

    /**
     * Plays "stretch" once (no loop) on track 0 and clears the grandpa track only after the parent
     * finish logic runs.
     */
    inner class StretchAction : SpineAnimationAction() {
        private val label = "stretch"

        override val name: String
            get() = label

        override fun onStart() {
            target.isVisible = true
            this@GrandpaActor2.spineController.setAnimation(0, "stretch", false)
        }

        override fun onTick(f: Float) {
            advanceAnimation(0, f)
        }

        override fun onFinish() {
            super.onFinish()
            grandpa.clearTrack()
        }
    }

    // ---- H14: helpers of the grandpa scenes ----

    /**
     * How the scene moves grandpa (inertia, velocity).
     */
    val motion = SceneMotion()

    /**
     * The village arena grandpa lives in.
     */
    fun activateActor(): VillageArena = human.getVillageArena()

    /**
     * The pig the scene drives alongside grandpa (e.g. the one he chases) (H13).
     */
    val baseActor: pig.PigActor
        get() = activateActor().pig

    private var waiting = false

    /**
     * Whether the scene waits (e.g. for its loading) before it may be started.
     */
    fun setWaiting(value: Boolean) {
        waiting = value
    }

    fun isWaiting(): Boolean = waiting

    /**
     * The winter condition of a winter scene; other scenes are not bound to it.
     */
    open fun isWinter(): Boolean = true

    override fun isReadyToRun(): Boolean = super.isReadyToRun() && isWinter() && levelSet && isSeasonAllowed() && canStart() && isReadyToAct

    /**
     * Starts the scene in [mode] (its flags: 1 starts it in place).
     */
    fun setMode(mode: Int) {
        setFlags(mode)
    }

    fun getSceneContext(): SceneContext = SceneContext(human)

    /**
     * The season the landscape shows ("winter", "summer"...).
     */
    fun getSceneName(): String = human.context.season

    /**
     * Whether the base animation [baseAnim] must not be played in this scene.
     */
    open fun isBaseAnimationBlocked(baseAnim: String): Boolean = !isAnimationAllowed(baseAnim)

    fun getStage(): SceneStage = SceneStage(activateActor())

    /**
     * Called before the scene starts, to preload what it needs.
     */
    open fun onLoad() {}

    override fun doStart() {
        animationController.bus = script.EventBus.of(activateActor())
        onLoad()
        onActivate()
        onAttach()
        queuePlaceScene()
        queueHeld { onThinkActive() }
        super.doStart()
    }

    fun queueAction(action: ScriptAction) {
        add(action)
    }

    /**
     * A step that sends grandpa home and in through the door.
     */
    fun createLeaveAction(): ScriptAction = RunTasksAction(DirectScript.ReturnHomeTask())

    /**
     * Gets grandpa walking: when he is at home he first comes out of the door.
     */
    fun startWalk() {
        if (human.isHidden) add(RunTasksAction(DirectScript.LeaveHomeTask()))
    }

    /**
     * Queues placing grandpa at the navigation spot [nodeId].
     */
    fun queueMove(nodeId: Int) {
        queueCallback {
            val p = human.navigation.getNode(nodeId).position
            human.worldX = p.x
            human.worldZ = p.y
            human.isVisible = true
        }
    }

    /**
     * Turns grandpa to [direction] (1 left, 2 right).
     */
    fun setDirection2(direction: Int) {
        human.direction = direction
    }

    /**
     * The skeleton actor playing grandpa's animations.
     */
    val spineController: spine.actor.SpineActor
        get() = human.spineController

    fun getSpineObject(): HumanActor = human

    // Artist & co. (H14)

    /**
     * Whether grandpa may start the scene now: he is not walking somewhere and the stage is not
     * busy with a shot.
     */
    open val isReadyToAct: Boolean
        get() = pathfinder.isIdle() && !stageLayer.isLocked()

    val pathfinder: ScenePathfinder
        get() = ScenePathfinder(human)

    val stageLayer: SceneStageLayer
        get() = SceneStageLayer(activateActor())

    /**
     * The step running now.
     */
    val currentTask: ScriptAction?
        get() = currentAction

    /**
     * The interaction the scene has with another actor's scene (null: none).
     */
    var interaction: Any? = null

    /**
     * The actor the scene asks to act with it: grandma.
     */
    val interactionTarget: Any
        get() = activateActor().grandma

    val viewContext: SceneView
        get() = SceneView(human)

    val isDebug: Boolean
        @JvmName("isDebugValue") get() = human.isDebug

    fun isDebug(): Boolean = human.isDebug

    /**
     * The direction grandpa faces (1 left, 2 right).
     */
    val depthValue: Int
        get() = human.direction

    fun addAction(action: ScriptAction) {
        add(action)
    }

    fun addAction(task: WalkAnimations.Task) {
        add(RunTasksAction(task))
    }

    /**
     * Ends the scene once the steps queued before are done.
     */
    fun scheduleIdle() {
        add(app.actions.FinishAction())
    }

    /**
     * Scales grandpa's walk speed.
     */
    fun setWalkSpeedScale(value: Float) {
        human.setSpeedFactor(value)
    }

    private var idleChance = 0f

    /**
     * The chance of an idle clip between the scene's steps.
     */
    fun setIdleChance(value: Float) {
        idleChance = value
    }

    fun getIdleChance(): Float = idleChance

    /**
     * Puts grandpa at once at the spot [spotId] moved by [offset].
     */
    fun spawnAtOffset(spotId: Int, offset: geom.Vector2) {
        val p = human.navigation.getNode(spotId).position
        human.worldX = p.x + offset.x
        human.worldZ = p.y + offset.y
        human.isVisible = true
    }

    /**
     * Brings grandpa out of his home with the pair [getNextAnimation] gives for [index] (when
     * he is at home).
     */
    fun spawnAtHome(index: Int) {
        if (!human.isHidden) return
        add(RunTasksAction(HomeOutTask(getNextAnimation(index))))
    }

    /**
     * The grandpa and door animations of his way out of home for [index].
     */
    open fun getNextAnimation(index: Int): Pair<String, String> = human.resolveAnimName(index)

    /**
     * The animation grandpa plays for the walk of [length] ([entering]: into the scene).
     */
    open fun activityLabel(length: Float, entering: Boolean): String = human.walkAnim

    /**
     * Called when the scene starts, before its first steps.
     */
    open fun onActivate() {}

    /**
     * Called when the scene has finished.
     */
    open fun onDeactivate() {}

    override fun doFinish() {
        super.doFinish()
        onDetach()
        onDeactivate()
        onDispose()
        animationController.bus = null
    }

    // Ski & co. (H14)

    /**
     * Grandpa as the sprite the scene moves.
     */
    val sprite: HumanActor
        get() = human

    /**
     * The speed factor of grandpa's animations in this scene.
     */
    open val baseSpeed: Float
        get() = human.baseSpeed

    /**
     * The side grandpa faces (1 left, 2 right).
     */
    val facing: Int
        get() = human.direction

    /**
     * Moves grandpa by the velocity the scene's steps give, with the scene's inertia.
     */
    val commandBuilder by lazy { SceneDrive(this) }

    /**
     * The scene's extra condition to run (e.g. a winter scene's season); none by default.
     */
    open val levelSet: Boolean
        get() = true

    val random: kotlin.random.Random
        get() = kotlin.random.Random

    /**
     * The actor grandpa's scenes act with: grandma.
     */
    val partner: HumanActor
        get() = activateActor().grandma

    /**
     * Grandpa's sound player.
     */
    val guard: app.actions.ArenaSoundPlayer
        get() = actorStates

    /**
     * Stops grandpa where he is.
     */
    fun stopActor() {
        human.stopWalk()
        commandBuilder.stop()
    }

    fun addCommand(action: ScriptAction) {
        add(action)
    }

    fun queueWait(ms: Long) {
        add(app.tasks.DelayAction(ms))
    }

    // Mow & co. (H14)

    /**
     * The scene's season and weather condition; none by default.
     */
    open fun isSeasonAllowed(): Boolean = true

    fun getVillageState(): SceneState = SceneState(grandpa)

    fun getGrandpaState(): SceneState = SceneState(grandpa)

    /**
     * The navigation spots of the arena, by id.
     */
    val path: ScenePath
        get() = ScenePath(human.navigation)

    fun isSuspendedFlag(flag: Int): Boolean = hasFlag(flag)

    /**
     * Gets grandpa walking (out of his home first when he is in).
     */
    fun walk() {
        startWalk()
    }

    fun createReturnAction(): ScriptAction = createLeaveAction()

    val arena: app.actions.Arena
        get() = human.getArena()

    val skeleton: rs.lib.mp.spine.SpineObject
        get() = human.spineObject

    /**
     * The walk animation grandpa plays for [walkAnim] in this scene ([texture]: when turning);
     * null for none.
     */
    open fun getWalkAnimation(walkAnim: String, texture: Boolean): String? = resolveWalkAnim(walkAnim, texture)

    /**
     * Grandpa's world position (x, z).
     */
    fun getPosition(): geom.Vector2 = geom.Vector2(human.worldX, human.worldZ)

    /**
     * The side grandpa faces (1 left, 2 right).
     */
    fun getDirectionValue(): Int = human.direction

    val sounds: app.actions.ArenaSoundPlayer
        get() = actorStates

    val speedController: SceneDrive
        get() = commandBuilder

    /**
     * Grandpa looks around.
     */
    class LookAround : app.tasks.AnimationTask("reaction/look_around")

    // Fishing & co. (H14)

    /**
     * Queues the scene step [task].
     */
    fun add(task: tasks.ActorTask) {
        add(tasks.ActorTask.Step(task))
    }

    /**
     * Called when the step [task] starts.
     */
    open fun onCommandQueued(task: tasks.ActorTask) {}

    /**
     * Whether grandpa has the base animation [baseAnim] in this scene.
     */
    open fun hasBaseAnimation(baseAnim: String): Boolean = true

    /**
     * Called when the scene starts, to listen to the other actors' scenes.
     */
    open fun onAttach() {}

    /**
     * Called when the scene ends, to stop listening.
     */
    open fun onDetach() {}

    fun getCarrier(): GrandpaActor = grandpa

    /**
     * The arena the scene plays in.
     */
    fun getLandscape(): VillageArena = activateActor()

    fun getLandscapeView(): SceneView = viewContext

    fun getSoundPlayer(): app.actions.ArenaSoundPlayer = actorStates

    fun getWeather(): weather.LocationWeather = human.context.weather

    fun getSeasonId(): String = getSceneName()

    fun createExitAction(): ScriptAction = createLeaveAction()

    /**
     * Puts grandpa at once at the spot [spotId].
     */
    fun placeAt(spotId: Int) {
        spawnAtOffset(spotId, geom.Vector2(0f, 0f))
    }

    fun setDirection(direction: Int) {
        human.direction = direction
    }

    /**
     * Gets grandpa walking (out of his home first when he is in).
     */
    fun prepareWalk() {
        startWalk()
    }

    // Apple tree & co. (H14)

    /**
     * The place (e.g. the apple tree) grandpa walks to when the scene starts; null for none.
     */
    open fun getTreeActor(): app.actions.ArenaTarget? = null

    /**
     * The target (place) the scene is played at, as getTrack (H13).
     */
    open fun getTarget(): app.actions.ArenaTarget? = getTrack()

    /**
     * Queues the scene's steps at its place, once grandpa has got there.
     */
    open fun playShakeSequence() {}

    /**
     * Seconds the animation [cur] is blended into [next]; [getTransitionDuration] by default.
     */
    open fun getTransitionTime(cur: String, next: String): Float = getTransitionDuration(cur, next)

    /**
     * The walk animation for [walkAnim] ([isLoop]: the looping part); [getWalkAnimation] by default.
     */
    open fun resolveWalkAnimation(walkAnim: String, isLoop: Boolean): String? = getWalkAnimation(walkAnim, isLoop)

    fun getTimeline(): SceneTimeline = timeline

    val navigation: layout.LayoutProvider
        get() = human.navigation

    fun getAnimator(): SceneAnimator = SceneAnimator(this)

    fun getBodyAnimator(): app.actions.ArenaActor = human

    /**
     * Queues the way to the scene's place ([getTreeActor]) and, on arrival, the scene's steps there
     * ([playShakeSequence]), the way home and the end.
     */
    private fun queuePlaceScene() {
        val target = getTreeActor() ?: return
        startWalk()
        add(WalkToTargetAction(target))
        queueCallback {
            playShakeSequence()
            add(createLeaveAction())
            add(app.actions.FinishAction())
        }
    }

    // Swimming & co. (H14)

    /**
     * How fast grandpa moves in the scene.
     */
    override fun getMovementSpeed(): Float = baseMovementSpeed()

    override fun baseMovementSpeed(): Float = human.walkSpeed

    /**
     * The scene's weather condition; none by default.
     */
    override fun canStart(): Boolean = true

    fun weather(): SceneWeather = SceneWeather(human.context)

    /**
     * Called when the scene's steps have run out: it queues the next ones.
     */
    override fun chooseNextAnimation() {}

    open fun updateThinking() {}

    /**
     * Called when the scene starts, to queue its first steps.
     */
    open fun onThinkActive() {}

    override fun onThinkIdle() {
        chooseNextAnimation()
        updateThinking()
    }

    fun enqueue(action: ScriptAction) {
        add(action)
    }

    fun enqueueCall(callback: () -> Unit) {
        add(app.tasks.CallbackTask(callback))
    }

    fun grandpa(): GrandpaActor = grandpa

    /**
     * Called when the scene has ended, to let go of what it made.
     */
    override fun onDispose() {}

    val translator: SceneTranslator
        get() = SceneTranslator(this)

    fun landmarks(): layout.LayoutProvider = human.navigation

    fun displayActor(): HumanActor = human

    fun actor(): HumanActor = human

    fun context(): SceneSounds = SceneSounds(activateActor())

    /**
     * Whether the scene starts in place (grandpa is near its spot already).
     */
    @Suppress("UNUSED_PARAMETER")
    fun isNearPoint(spotId: Int): Boolean = hasFlag(1)

    fun setFacing(direction: Int) {
        human.direction = direction
    }

    /**
     * Stops any drift grandpa still has.
     */
    fun resetPosition() {
        commandBuilder.stop()
    }

    fun location(): SceneLocation = SceneLocation(human)

    fun grandpaState(): SceneLocation = SceneLocation(human)

    fun player(): SwimPlayer = SwimPlayer(this)

    fun animationState(): SwimPlayer = SwimPlayer(this)

    fun house(): SceneHouse = SceneHouse(activateActor(), human)

    /**
     * The track of the house's door animations.
     */
    fun homeTrack(): Int = 0

    fun soundPlayer(): app.actions.ArenaSoundPlayer = actorStates

    fun random(): kotlin.random.Random = kotlin.random.Random

    /**
     * Brings grandpa out of his home.
     */
    class LeaveHomeAction : RunTasksAction(DirectScript.LeaveHomeTask())

    /**
     * Queues a walk to the navigation spot [nodeId].
     */
    fun walkTo(nodeId: Int) {
        add(WalkToPointAction(nodeId))
    }

    companion object {
        private val headAnimations = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )
    }

    // ---- Free walk (GrandpaMushrooms) ----

    val humanActor: HumanActor
        get() = human

    /**
     * The ground of grandpa's free walk ([WalkLayout]).
     */
    val spine: SceneSpine
        get() = SceneSpine(WalkLayout(human.navigation))

    /**
     * Whether [baseAnim] is one of the scene's walk or idle animations, which loop.
     */
    open fun isWalkOrIdleAnim(baseAnim: String): Boolean = baseAnim.startsWith("walk") || baseAnim.startsWith("idle")

    /**
     * Whether the scene was started from point [point] (its start flags, [setMode]).
     */
    fun canStartFrom(point: Int): Boolean = hasFlag(point)

    /**
     * Starts the walk from point [point]: grandpa is out and seen at once.
     */
    fun startFrom(point: Int) {
        setStartMode(point)
        human.setVisible(true)
    }

    fun setStartPosition(position: geom.Vector2) {
        human.worldX = position.x
        human.worldZ = position.y
    }

    fun queueCommand(action: ScriptAction) {
        add(action)
    }

    /**
     * Queues grandpa's stop where he is.
     */
    fun stopMoving() {
        add(script.StopScript())
    }

    /**
     * Queues starting [name] on grandpa without waiting for it (walk and idle animations loop).
     */
    fun startAnim(name: String) {
        enqueueCall { human.spineController.startTrack(0, name, isWalkOrIdleAnim(name)) }
    }

    /**
     * Queues [name] played to its end.
     */
    fun playAnim(name: String) {
        queueAnimation(name)
    }

    fun pause(ms: Long) {
        pauseFor(ms)
    }

    /**
     * Runs the queued steps now: the step under way (a walk) gives way to them.
     */
    fun runScripts() {
        currentAction?.skip()
    }
}

/**
 * The depths of the navigation spots that bound a free walk: [back] the farthest, [front] the
 * nearest, [center] between them, and [limit] one walk depth nearer than [front], past which
 * grandpa is lost.
 */
class WalkLayout(navigation: layout.LayoutProvider) {
    private val zs = navigation.nodes().map { it.position.y }.ifEmpty { listOf(0f) }
    val back = figure.Param(zs.min())
    val front = figure.Param(zs.max())
    val center = figure.Param((back.value + front.value) / 2f)
    val limit = figure.Param(front.value + (front.value - back.value).coerceAtLeast(100f))
}

class SceneSpine(val layout: WalkLayout)
