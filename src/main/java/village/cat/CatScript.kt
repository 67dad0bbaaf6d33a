package village.cat

import app.actions.ActivityFlags
import app.actions.ActivityResult
import app.actions.Arena
import app.actions.ArenaActor
import app.actions.ArenaTarget
import app.actions.Level.LevelId
import app.tasks.CallbackTask
import app.tasks.PlayAnimationTask
import app.tasks.ScriptAction
import app.tasks.ScriptTask
import app.village.moroz.GiftContainer
import command.ScriptCommand
import platform.BuildFlags
import rs.lib.mp.pixi.DisplayObjectContainer
import script.Script
import village.AnimalScript
import village.GoTargetAnimalScript
import village.Pose
import village.VillageArena
import village.map.ArenaLevel.AnimalLevel

/**
 * A script run by a [Cat], named by [id]. Its steps run in order; [finish] ends it once the steps
 * queued so far are done.
 */
open class CatScript(id: String) : AnimalScript(id) {
    init {
        autoFinish = false
    }

    /**
     * Queues the cat's change from its pose to [pose] (the cat's pose-change steps).
     */
    fun setPose(pose: Pose) {
        add((getArenaActor() as Cat).createPoseAction(pose))
    }

    /**
     * Whether a request of another actor may cut the script short.
     */
    var isInterruptible = false

    /**
     * Whether the script wants a call each frame besides thinking when it has no step (see
     * [onThinkIdle]); the cat scripts think only when idle.
     */
    var needsUpdate = true
        @JvmName("applyNeedsUpdate") set

    fun setNeedsUpdate(value: Boolean) {
        needsUpdate = value
    }

    /**
     * Ends the script once the steps queued so far are done (at once when none is left, or when
     * it was cancelled).
     */
    override fun finish() {
        if (isCancelled || (currentAction == null && commandProcessor.isEmpty())) {
            super.finish()
            return
        }
        autoFinish = true
    }

    @get:JvmName("catValue")
    val cat: Cat
        get() = getArenaActor() as Cat

    fun getScriptActor(): ArenaActor = getArenaActor()

    fun getActor(): ArenaActor = getArenaActor()

    /**
     * The village arena the cat lives in.
     */
    fun getArena(): VillageArena = getArenaActor().getArena() as VillageArena

    val arena: VillageArena
        @JvmName("arenaValue") get() = getArena()

    fun getArenaContext(): Arena = getArenaActor().getArena()

    /**
     * The director of the animals' life: the arena, which keeps the activity flags.
     */
    fun getDirector(): VillageArena = getArena()

    fun getCatFlags(): ActivityFlags = ActivityFlags.of(getArena())

    /**
     * The level the cat is on.
     */
    val levelId: LevelId
        get() = getArenaActor().getLevelId()

    /**
     * The season of the landscape ("winter"...).
     */
    fun getFlagName(): String = getArenaActor().landscape.context.season

    fun isDebug(): Boolean = BuildFlags.debug

    fun getActivityName(): String = id

    /**
     * Whether the cat is at least in the pose of index [poseIndex] (1 sit, 2 lie...).
     */
    fun isActivityStanding(poseIndex: Int): Boolean = cat.pose.ordinal >= poseIndex

    /**
     * The landscape parts of the arena the cat scripts use.
     */
    val land: Land
        get() = Land(getArena())

    class Land(private val arena: VillageArena) {
        val context: LandContext
            get() = LandContext(arena)

        /**
         * The gifts lying in the village.
         */
        val giftRegistry: GiftContainer
            get() = arena.dustLayer

        /**
         * The container the actors are drawn in.
         */
        val display: DisplayObjectContainer
            get() = arena.container as DisplayObjectContainer
    }

    class LandContext(private val arena: VillageArena) {
        fun loadSound(path: String): sound.SoundHandle = arena.soundManager.getSound(path)
    }

    fun getCommandProcessor(): Commands = Commands()

    /**
     * The steps queued after the current one, and the script's pending and blocked states.
     */
    inner class Commands {
        fun isEmpty(): Boolean = commandProcessor.isEmpty()

        fun getCommands(): List<ScriptAction> = commandProcessor.toList()

        fun setPending(value: Boolean) {
            isPending = value
        }

        fun setBlocked(value: Boolean) {
            isBlocked = value
        }
    }

    /**
     * Set while an accepted activity waits for its start step.
     */
    var isPending = false
        private set

    /**
     * Set while the script's commands may not be cut short.
     */
    var isBlocked = false
        private set

    fun addCommand(action: ScriptAction) {
        add(action)
    }

    fun queueCommand(action: ScriptAction) {
        add(action)
    }

    fun addTask(action: ScriptAction) {
        add(action)
    }

    /**
     * Runs [script] on the cat as the next queued step.
     */
    fun queueScript(script: Script) {
        add(ScriptTask(script))
    }

    /**
     * Runs [script] on the cat right after the current step, before those queued.
     */
    fun runSubScript(script: Script) {
        commandProcessor.add(0, ScriptTask(script))
        if (currentAction == null && isRunning) add(CallbackTask {})
    }

    /**
     * Runs [script], then calls [onDone] with its step.
     */
    fun addScript(script: Script, onDone: (app.task.Task) -> Unit) {
        val task = app.task.Task(script)
        add(task)
        add(CallbackTask { onDone(task) })
    }

    fun queueSceneAnimation(name: String) {
        add(PlayAnimationTask(name))
    }

    /**
     * Calls [listener] when the steps queued before it are done.
     */
    fun addFrameListener(listener: () -> Unit) {
        add(CallbackTask(listener))
    }

    /**
     * Waits [ms] milliseconds.
     */
    fun queueWait(ms: Long) {
        add(WaitTask(ms / 1000f))
    }

    private class WaitTask(private var secondsLeft: Float) : ScriptTask() {
        override fun doStart() {
            if (secondsLeft <= 0f) finish()
        }

        override fun doTick(f: Float) {
            secondsLeft -= f
            if (secondsLeft <= 0f) finish()
        }

        override fun skip() {
            super.skip()
            finish()
        }
    }

    /**
     * The levels the cat moves between.
     */
    fun getArenaMap(): CatMap = CatMap

    object CatMap {
        fun getLevels(): List<MapLevel> = listOf(MapLevel(AnimalLevel.BENCH), MapLevel(AnimalLevel.TREE), MapLevel(AnimalLevel.BACKYARD))
    }

    class MapLevel(private val type: LevelId) {
        fun getType(): LevelId = type
    }

    /**
     * Walks the cat to a random spot of [level], facing [direction] there, then calls [onArrive].
     */
    fun walkToLevel(level: LevelId, direction: Int, onArrive: () -> Unit) {
        val target = ArenaTarget()
        target.setLevelId(level)
        target.direction = direction
        queueScript(GoTargetAnimalScript(target))
        queueCallback { onArrive() }
    }

    /**
     * Stops the walk the cat is on and drops the steps queued after it.
     */
    fun interruptWalk() {
        commandProcessor.clear()
        val action = currentAction ?: return
        action.skip()
        action.finish()
    }

    /**
     * A random target on a random level of the cat.
     */
    fun pickRandomTarget(): ArenaTarget? {
        val target = village.arena.WanderRandomTarget()
        target.setLevelId(getArenaMap().getLevels().random().getType())
        return target
    }

    fun resetActors() {
        getArenaActor().placeAtRandomEntrance()
    }

    /**
     * Called when the script starts, to subscribe to the arena's events.
     */
    open fun onActivate() {}

    /**
     * Called when the script ends.
     */
    open fun onStop() {}

    override fun doAttach() {
        interactionName?.let { getArenaActor().startInteraction(it) }
        onActivate()
    }

    private var interactionName: String? = null

    /**
     * Puts the cat in the interaction [name] (its part in a scene with another actor) from the
     * script's start until the steps queued on it have run out.
     */
    fun setInteractionName(name: String) {
        interactionName = name
    }

    override fun doTick(seconds: Float) {
        if (currentAction == null && interactionName != null) {
            interactionName = null
            getArenaActor().endInteraction()
        }
        super.doTick(seconds)
    }

    override fun doDispose() {
        if (interactionName != null) {
            interactionName = null
            getArenaActor().endInteraction()
        }
        onStop()
        releaseGift()
    }

    /**
     * This script's answer to the activity [activityId] asked of the cat.
     */
    open fun acceptActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun resolveActivity(activityId: String): ActivityResult = acceptActivity(activityId)

    /**
     * Asked when a request would cut the script's commands short: true keeps them.
     */
    open fun isCommandBlocked(): Boolean = isBlocked || currentAction.let { it is ScriptCommand && it.isBlocking }

    /**
     * Whether the scene hides the cat when it starts.
     */
    open fun hideCatOnStart(): Boolean = false

    /**
     * Lets go of the gift the cat holds, when the scene ends.
     */
    open fun releaseGift() {}
}
