package game.skate

import app.actions.ScriptArenaActor
import app.actions.TrackHandler
import rs.lib.mp.spine.SpineTrackEntry
import engine.startTrack
import kotlin.math.abs
import kotlin.math.sign
import kotlin.reflect.KClass

/**
 * A script for a [HumanActor] made of [Task]s run one after another by its [taskRunner]: each
 * task starts when the one before finishes and is ticked with the elapsed seconds. The tasks are
 * added by [createTasks] when the script starts (or with [addTask]); after the last one the
 * script finishes, when [autoFinish] is set.
 */
open class WalkAnimations(id: String) : ScriptArenaActor(id) {
    val taskRunner = TaskRunner(this)

    /**
     * The human running this script.
     */
    val human: HumanActor
        get() = getArenaActor() as HumanActor

    fun addTask(task: Task) {
        taskRunner.add(task)
    }

    /**
     * Adds the tasks of the script; called when it starts.
     */
    protected open fun createTasks() {}

    override fun doStart() {
        sceneTimeMs = 0L
        sceneTimeRemainder = 0f
        onInit()
        onInitialize()
        onEnter()
        applyIdlePose()
        getRotationTask()?.let { addScript(it) }
        onStart()
        setupScripts()
        createTasks()
        if (commandProcessor.isEmpty() && taskRunner.isIdle) thinkIdle()
        taskRunner.start()
    }

    override fun doTick(seconds: Float) {
        val exactMs = seconds * 1000f + sceneTimeRemainder
        val ms = exactMs.toLong()
        sceneTimeRemainder = exactMs - ms
        sceneTimeMs += ms
        onTick(ms)
        onUpdate(ms)
        onAdvance(ms)
        taskRunner.tick(seconds * speedFactor)
    }

    override fun doFinish() {
        taskRunner.cancel()
        onFinish()
        onDispose()
        dispose()
    }

    override fun resetState() {
        super.resetState()
        taskRunner.cancel()
    }

    /**
     * Called when the last task has finished; finishes the script when [autoFinish] is set.
     */
    protected open fun onTasksDone() {
        if (autoFinish && currentAction == null && commandProcessor.isEmpty()) finish()
    }

    // ---- Scene steps and hooks (H13): grandpa's and grandma's scenes ----

    private var sceneTimeMs = 0L
    private var sceneTimeRemainder = 0f

    /**
     * Tells the scene's listeners the events of the actor's animations.
     */
    val animationController = actions.ActorSignal()
    private var interruptible = true
    private var blocking = false
    private var startMode = 0
    private var thinking = false

    /**
     * Ms the script has run (ticked) since it started.
     */
    fun getElapsedTime(): Long = sceneTimeMs

    /**
     * Seconds the script has run since it started.
     */
    val elapsedSeconds: Float
        get() = sceneTimeMs / 1000f

    /**
     * Whether another script may take the actor while this one runs.
     */
    fun setInterruptible(value: Boolean) {
        interruptible = value
    }

    fun isInterruptible(): Boolean = interruptible

    /**
     * Whether the scene keeps the actor's other scenes waiting while it runs.
     */
    fun setBlocking(value: Boolean) {
        blocking = value
    }

    fun isBlocking(): Boolean = blocking

    /**
     * How the scene starts: 1 places the actor at the scene's spot at once, else he walks there.
     */
    fun setStartMode(value: Int) {
        startMode = value
    }

    fun isStartMode(value: Int): Boolean = startMode == value

    /**
     * Whether the starter's [setFlags] hold [flag] (1: start in place, 2: redo the scene).
     */
    fun hasFlag(flag: Int): Boolean = (getFlags() and flag) != 0

    /**
     * Whether the scene can run now (its season, weather and temperature checks).
     */
    open fun isReadyToRun(): Boolean = canStart() && isAvailableNow() && isAvailableInWinter()

    /**
     * Whether the weather lets the scene run now.
     */
    open fun isAvailableNow(): Boolean = true

    /**
     * Whether a winter scene can run now (its winter conditions).
     */
    open fun isAvailableInWinter(): Boolean = true

    /**
     * Queues the scene's closing steps, after those [onStart] queued.
     */
    open fun setupScripts() {}

    /**
     * Called when the script is over (after [onDispose]): the scene drops its props and sounds.
     */
    open fun dispose() {}

    /**
     * Whether the scene's conditions (season, weather, temperature) let it start now.
     */
    open fun canStart(): Boolean = true

    /**
     * Whether the scene plays the animation [baseAnim] when asked to.
     */
    open fun canPlay(baseAnim: String): Boolean = isAnimationAllowed(baseAnim)

    /**
     * Dresses the human for the scene, when it starts.
     */
    open fun applyIdlePose() {}

    /**
     * Queues the scene's next idle animation when the steps have run out (after [onThinkIdle]).
     */
    open fun chooseNextAnimation() {}

    /**
     * The animation following [walkAnim] ([loop]: when it is to go on); [getTurnAnimation]'s by
     * default.
     */
    open fun getNextAnimation(walkAnim: String, loop: Boolean): String? = getTurnAnimation(walkAnim, loop)

    /**
     * The speed the scene plays the animation [name] on [track] at.
     */
    open fun getSpeedScale(track: Int, name: String): Float = 1f

    /**
     * The human's speed when the scene moves him.
     */
    open fun getMovementSpeed(): Float = baseMovementSpeed()

    /**
     * The human's own walk speed.
     */
    open fun baseMovementSpeed(): Float = human.walkSpeed

    /**
     * The step bringing the human to his place for the scene, queued before [onStart]; none by
     * default.
     */
    open fun getRotationTask(): script.RotationTask? = null

    /**
     * Called last when the script finishes: the scene lets go of what it held.
     */
    open fun onDispose() {}

    /**
     * The weight the scene is picked with among those ready to run.
     */
    open fun getWeight(): Float = 1f

    /**
     * Sets the actor the scene is meant for, before it runs (so [isReadyToRun] sees it).
     */
    fun bindActor(actor: yo.lib.mp.gl.landscape.actor.LandscapeActor) {
        setActor(actor)
    }

    fun getScriptActor(): app.actions.ArenaActor = getArenaActor()

    /**
     * Called first when the script starts, then [onEnter] and [onStart]: the scene queues its
     * steps here.
     */
    open fun onInitialize() {}

    /**
     * Called when the script starts, before [onInitialize]: the scene builds its props here.
     */
    open fun onInit() {}

    open fun onEnter() {}

    open fun onStart() {}

    /**
     * Called when the queued steps have run out: the scene queues its next steps (none: it
     * finishes, when [autoFinish] is set). Then [onTick] and [onStartRequest] are asked the same.
     */
    open fun onThinkIdle() {}

    open fun onTick() {}

    /**
     * Asked last when the steps have run out; true when it queued more.
     */
    open fun onStartRequest(): Boolean = false

    /**
     * Called each frame with the ms passed.
     */
    open fun onTick(time: Long) {}

    open fun onUpdate(delta: Long) {}

    open fun onAdvance(deltaTime: Long) {}

    /**
     * Called when the scene's actor is refreshed (its look re-applied). (H14)
     */
    open fun onRefresh() {}

    /**
     * Called when the landscape's play state changes ([value]: paused).
     */
    open fun onPauseChanged(value: Boolean) {}

    /**
     * Called when the script finishes (also when cancelled).
     */
    open fun onFinish() {}

    /**
     * Called when a scene this script queued ([queueActivity]) has finished.
     */
    open fun onExit() {}

    /**
     * Seconds the animation [cur] is blended into [next]; [getBlendTime] by default.
     */
    open fun getTransitionDuration(cur: String, next: String): Float = getBlendTime(cur, next)

    /**
     * The walk animation of a walk of [distance] in this scene, going [forward] (to the spot) or
     * back; the human's walk animation by default.
     */
    open fun getActivityLabel(distance: Float, forward: Boolean): String? = human.walkAnim

    /**
     * The pair of animations (the human's and the door's) he leaves home by the door [door] with.
     */
    open fun getHomeExitAnimation(door: Int): Pair<String, String> = human.resolveAnimName(0)

    /**
     * Whether the scene plays the human's base animation [baseAnim] (his walk, stand...) itself.
     */
    open fun usesBaseAnim(baseAnim: String): Boolean = true

    /**
     * Whether the human may play the base animation [baseAnim] in this scene.
     */
    open fun isAnimationAllowed(baseAnim: String): Boolean = acceptsBaseAnim(baseAnim)

    /**
     * Whether the scene lets the human play the base animation [baseAnim] (his walk, stand...);
     * a scene that plays all of the human's animations itself refuses them. (H15)
     */
    open fun acceptsAnim(baseAnim: String): Boolean = true

    /**
     * Same as [acceptsAnim] by default. (H15)
     */
    open fun acceptsBaseAnim(baseAnim: String): Boolean = acceptsAnim(baseAnim)

    /**
     * The turn animation played when the walk [walkAnim] turns ([forward]); [resolveWalkAnim]'s by
     * default.
     */
    open fun getTurnAnimation(walkAnim: String, forward: Boolean): String? = resolveWalkAnim(walkAnim, forward)

    /**
     * Runs [script] on the actor as the next step; [onExit] is told when it finishes.
     */
    fun queueActivity(script: script.Script) {
        if (script.isFinished) {
            // It ran to its end before it was queued: its exit is told when its step comes.
            add(app.tasks.CallbackTask { onExit() })
            return
        }
        script.onFinishSignal.addOnce { _: Any? -> onExit() }
        add(app.tasks.ScriptTask(script))
    }

    /**
     * Queues the step [action].
     */
    fun addScript(action: app.tasks.ScriptAction) {
        add(action)
    }

    /**
     * Queues [task] as a script step.
     */
    fun addScript(task: Task) {
        add(TaskStep(task))
    }

    /**
     * Queues [script] as a step run on the actor.
     */
    fun addScript(script: script.Script) {
        add(app.tasks.ScriptTask(script))
    }

    /**
     * Queues the animation [name], played once on track 0.
     */
    fun queueAnimation(name: String) {
        add(TaskStep(PlayTask(0, name)))
    }

    /**
     * Queues a wait of [ms].
     */
    fun pauseFor(ms: Long) {
        add(TaskStep(WaitTask(ms / 1000f)))
    }

    private fun thinkIdle() {
        thinking = true
        try {
            onThinkIdle()
            if (commandProcessor.isEmpty()) chooseNextAnimation()
            if (commandProcessor.isEmpty()) onTick()
            if (commandProcessor.isEmpty()) onStartRequest()
        } finally {
            thinking = false
        }
    }

    /**
     * Runs [block], which queues steps, with the flow held: no step starts before all are queued.
     */
    protected fun queueHeld(block: () -> Unit) {
        val was = thinking
        thinking = true
        try {
            block()
        } finally {
            thinking = was
        }
    }

    override fun isFlowBlocked(): Boolean {
        if (thinking) return true
        if (commandProcessor.isEmpty()) thinkIdle()
        return false
    }

    /**
     * The human steps aside toward [direction] (1 left, 2 right) by his stand offset, playing his
     * walk meanwhile.
     */
    class StepTask(private val direction: Int) : WalkTask(0f) {
        override fun onEnter() {
            owner.direction = direction
            targetX = owner.worldX + (if (direction == 1) -1f else 1f) * owner.getStandOffset()
            owner.startWalk()
        }
    }

    /**
     * Plays the scene's animations on the human's tracks.
     */
    open val spineTrack: app.actions.TrackController by lazy { app.actions.TrackController(this) }

    /**
     * The target (place) the scene is played at, if any.
     */
    open fun getTrack(): app.actions.ArenaTarget? = null

    /**
     * Turns the human to [direction] (1 left, 2 right).
     */
    class Face(private val direction: Int) : Task() {
        override fun onEnter() {
            owner.direction = direction
            finish()
        }
    }

    /**
     * Plays the walk piece [anim] once on the human's tracks ([tracks], "all" for his body); an
     * auto-walking scene moves him along his facing at his walk speed meanwhile. With [turnAtEnd]
     * he faces the other way when the piece ends (at the far side of a turn).
     */
    class Walk(private val anim: String, private val tracks: String, private val turnAtEnd: Boolean = false) : Task() {
        override fun onEnter() {
            val entry = owner.startTrack(0, anim, false)
            if (entry == null) {
                finish()
                return
            }
            entry.setTimeScale(owner.timeScale)
            timeLeft = entry.trackDuration / owner.timeScale
        }

        override fun onTick(seconds: Float) {
            if (!script.isAutoWalk) return
            val sign = if (owner.direction == 1) -1f else 1f
            owner.worldX += sign * owner.walkSpeed * owner.timeScale * seconds
        }

        override fun onExit() {
            if (turnAtEnd) owner.direction = if (owner.direction == 1) 2 else 1
        }
    }

    /**
     * Whether the scene's walk pieces ([Walk]) move the human.
     */
    var isAutoWalk = false

    /**
     * Readies the human for a scene: he stops and his extra tracks (hands, head) are cleared.
     */
    class PrepareScript : WalkAnimations("prepare") {
        override fun createTasks() {
            addTask(PrepareTask())
        }

        class PrepareTask : Task() {
            override fun onEnter() {
                owner.vx = 0f
                for (i in 1 until 5) owner.clearAnimationTrack(i)
                finish()
            }
        }
    }

    /**
     * The human stops and turns to [direction] (1 left, 2 right). (H14)
     */
    class WalkAction(private val direction: Int) : app.tasks.ScriptAction() {
        override val name: String
            get() = "face($direction)"

        override fun doStart() {
            val human = script.getArenaActor() as HumanActor
            human.stopWalk()
            human.direction = direction
            finish()
        }
    }

    /**
     * Waits [seconds].
     */
    class WaitTask(seconds: Float) : Task() {
        init {
            timeLeft = seconds
        }

        /**
         * Waits until the script is stopped (H15).
         */
        constructor() : this(Float.NaN)
    }

    /**
     * A script step running the [Task] [task] of this script.
     */
    class TaskStep(val task: Task) : app.tasks.ScriptAction() {
        override val name: String
            get() = task.javaClass.simpleName

        override fun doStart() {
            task.start(script as WalkAnimations)
            if (task.isFinished) finish()
        }

        override fun doTick(f: Float) {
            task.tick(f)
            if (task.isFinished) finish()
        }

        override fun skip() {
            super.skip()
            task.cancel()
        }
    }

    /**
     * Plays animations on the tracks of the human.
     */
    open fun getTrackHandler(): TrackHandler = defaultTrackHandler

    private val defaultTrackHandler by lazy { TrackHandler(this) }

    /**
     * The human running this script.
     */
    fun getActor(): HumanActor = human

    /**
     * The hand track played with [baseAnim] while carrying something: "walk/start" gives
     * "tracks/hand/start/hand_carry".
     */
    open fun getCarryAnim(baseAnim: String): String = "tracks/hand/" + baseAnim.substringAfter('/') + "/hand_carry"

    /**
     * The walk animation played for [walkAnim] ([z] when the walk goes in depth); null for none.
     */
    open fun resolveWalkAnim(walkAnim: String, z: Boolean): String? = walkAnim

    /**
     * Seconds the animation [cur] is blended into [next].
     */
    open fun getBlendTime(cur: String, next: String): Float = 0.2f

    /**
     * The walk animation on heading [direction] (degrees), [isR] when the human faces right.
     */
    open fun getDirectionalAnim(direction: Float, isR: Boolean): String = human.walkAnim

    /**
     * The scene's factor on the human's walk speed.
     */
    open fun getSpeed(): Float = 1f

    /**
     * Mirrors the human while set.
     */
    fun setFlipping(value: Boolean) {
        human.flipX = value
    }

    private var flags = 0

    /**
     * Options of the run, given by whoever starts the script.
     */
    fun setFlags(value: Int) {
        flags = value
    }

    fun getFlags(): Int = flags

    /**
     * The speed the human's paired tracks (e.g. the door's) are played at.
     */
    val trackSpeed: Float
        get() = human.timeScale * speedFactor

    /**
     * Pairs of tracks played together, the second following the first ([HumanActor.trackLinks]).
     */
    val trackedEntries: ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>
        get() = human.trackLinks

    /**
     * The step running now.
     */
    fun getCurrentStep(): Step = Step(taskRunner.currentTask)

    class Step(val task: Task?) {
        /**
         * The class of the task, null when none runs.
         */
        fun getStepClass(): KClass<out Task>? = task?.let { it::class }
    }

    /**
     * Runs [execute] when it starts and finishes when the human's track 0 has played out; by
     * default it plays the first of [pair] on track 0.
     */
    open class Builder : Task() {
        /**
         * The speed the animations are played at.
         */
        var speed = 1f

        /**
         * The script running this step.
         */
        val scriptActor: WalkAnimations
            get() = script

        open fun execute() {
            val p = pair ?: return
            owner.startTrack(0, p.first, false)?.setTimeScale(speed * owner.timeScale)
        }

        override fun onEnter() {
            execute()
        }

        override fun onTick(seconds: Float) {
            val entry = owner.getTrackEntries()[0]
            if (entry == null || entry.isComplete()) finish()
        }
    }

    /**
     * Runs the tasks of [script] in order.
     */
    class TaskRunner(private val script: WalkAnimations) {
        private val queue = ArrayDeque<Task>()
        private var running = false

        var currentTask: Task? = null
            private set

        /**
         * The class of the task running now, null between tasks.
         */
        val currentTaskClass: KClass<out Task>?
            get() = currentTask?.let { it::class }

        /**
         * True when no task runs or waits.
         */
        val isIdle: Boolean
            get() = queue.isEmpty() && currentTask == null

        fun add(task: Task) {
            queue.addLast(task)
            if (running && currentTask == null) next()
        }

        /**
         * Puts [tasks] in front of the queued ones, to run right after the current task.
         */
        fun addNext(vararg tasks: Task) {
            for (i in tasks.indices.reversed()) queue.addFirst(tasks[i])
            if (running && currentTask == null) next()
        }

        fun start() {
            if (running) return
            running = true
            next()
        }

        fun tick(seconds: Float) {
            currentTask?.tick(seconds)
        }

        /**
         * Stops the current task and drops the queued ones.
         */
        fun cancel() {
            running = false
            queue.clear()
            val task = currentTask
            currentTask = null
            task?.cancel()
        }

        internal fun onTaskFinish(task: Task) {
            if (task !== currentTask) return
            currentTask = null
            if (running) next()
        }

        private fun next() {
            val task = queue.removeFirstOrNull()
            if (task == null) {
                script.onTasksDone()
                return
            }
            currentTask = task
            task.start(script)
        }
    }

    /**
     * One step of a [WalkAnimations] script. It runs from [onEnter] until [finish] is called, or
     * until [timeLeft] (seconds, NaN for no limit) runs out.
     */
    abstract class Task {
        private var scriptRef: WalkAnimations? = null
        private var started = false

        var isFinished = false
            private set

        val script: WalkAnimations
            get() = checkNotNull(scriptRef) { "Task is not started" }

        /**
         * The human the task moves.
         */
        val owner: HumanActor
            get() = script.human

        /**
         * A preset pair of animations (the actor's and a partner's) the task plays, or null to
         * pick them itself.
         */
        var pair: Pair<String, String>? = null

        var timeLeft = Float.NaN

        fun isStarted(): Boolean = started

        internal fun start(script: WalkAnimations) {
            scriptRef = script
            started = true
            onEnter()
        }

        internal fun tick(seconds: Float) {
            if (isFinished) return
            onTick(seconds)
            if (isFinished || timeLeft.isNaN()) return
            timeLeft -= seconds
            if (timeLeft <= 0f) finish()
        }

        fun finish() {
            if (isFinished) return
            isFinished = true
            onExit()
            script.taskRunner.onTaskFinish(this)
        }

        internal fun cancel() {
            if (isFinished) return
            isFinished = true
            onExit()
        }

        protected open fun onEnter() {}

        protected open fun onTick(seconds: Float) {}

        protected open fun onExit() {}

        /**
         * Moves the human this frame's step toward [t] (x, z) at the script's movement speed,
         * facing the way he goes, and finishes the task when he is there.
         */
        protected fun stepToward(t: geom.Vector2, seconds: Float) {
            val dx = t.x - owner.worldX
            val dz = t.y - owner.worldZ
            val dist = kotlin.math.sqrt(dx * dx + dz * dz)
            val step = script.getMovementSpeed() * owner.timeScale * seconds
            if (abs(dx) >= 1f) owner.direction = if (dx < 0f) 1 else 2
            if (dist <= step) {
                owner.worldX = t.x
                owner.worldZ = t.y
                finish()
                return
            }
            owner.worldX += dx / dist * step
            owner.worldZ += dz / dist * step
        }
    }

    /**
     * Walks the human to [targetX] in the world, playing its walk animation, and stops there.
     */
    open class WalkTask(protected var targetX: Float) : Task() {
        override fun onEnter() {
            val dx = targetX - owner.worldX
            if (abs(dx) < 1f) {
                finish()
                return
            }
            owner.direction = if (dx < 0f) 1 else 2
            owner.startWalk()
        }

        override fun onTick(seconds: Float) {
            val dx = targetX - owner.worldX
            val step = owner.walkSpeed * owner.timeScale * seconds
            if (abs(dx) <= step) {
                owner.worldX = targetX
                finish()
                return
            }
            owner.worldX += step * sign(dx)
        }

        override fun onExit() {
            owner.stopWalk()
        }
    }

    /**
     * Plays [name] once on track [trackIndex] and finishes when it ends; at once when the
     * skeleton lacks it.
     */
    open class PlayTask(private val trackIndex: Int, private val name: String) : Task() {
        override fun onEnter() {
            val entry = owner.startTrack(trackIndex, name, false)
            if (entry == null) {
                finish()
                return
            }
            entry.setTimeScale(owner.timeScale)
            if (timeLeft.isNaN()) {
                timeLeft = entry.trackDuration / owner.timeScale
            }
        }
    }
}
