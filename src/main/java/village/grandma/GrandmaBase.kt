package village.grandma

import app.actions.ScriptArenaActor
import app.actions.TrackHandler
import app.scenes.HomeScenePaths.INSTANCE as HomeScenePaths
import game.skate.WalkAnimations
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData

abstract class GrandmaBase(id: String) : WalkAnimations(id) {
    private val trackHandler = GrandmaTrackHandler(this)

    // ---- H12: the grandma scripts' steps and hooks ----

    val grandma: Grandma
        @JvmName("grandmaValue") get() = getGrandma()

    val grandmaActor: Grandma
        get() = getGrandma()

    /**
     * The parts of the village the grandma scripts deal with.
     */
    val scene: GrandmaScene
        get() = GrandmaScene.of(getArenaActor().getArena() as village.VillageArena)

    val viewContext: view.ViewContext
        get() = getArenaActor().viewContext

    /**
     * The speed grandma's animations (and the props played along) run at.
     */
    val animSpeed: Float
        get() = trackSpeed

    /**
     * Grandma, as the spine actor her animations play on.
     */
    val arena: game.skate.HumanActor
        @JvmName("arenaValue") get() = human

    /**
     * The side grandma faces: 1 left, 2 right.
     */
    var direction: Int
        get() = getArenaActor().direction
        set(value) {
            getArenaActor().direction = value
        }

    /**
     * Called when the queued steps have run out: the script queues its next steps (none: it
     * finishes).
     */
    open fun onUpdate() {}

    override fun onThinkIdle() {
        if (finishWhenDone) return
        onStep()
        onUpdate()
    }

    /**
     * The show of the village (the scene played by touch): running while one of its shots plays.
     */
    val stage: Stage
        get() = Stage((getArenaActor().getArena() as village.VillageArena).getTouchController())

    class Stage(private val touch: arena.TouchController) {
        val isRunning: Boolean
            get() = touch.currentShot != null
    }

    /**
     * The season of the landscape ("winter"...).
     */
    val season: String
        get() = getArenaActor().landscape.context.season

    private var skateEnabled = false

    /**
     * Whether grandma goes on skates in this script.
     */
    fun enableSkate(value: Boolean) {
        skateEnabled = value
    }

    fun isSkateEnabled(): Boolean = skateEnabled

    /**
     * Whether grandma can skate now.
     */
    open fun canSkate(): Boolean = false

    override fun isReadyToRun(): Boolean = super.isReadyToRun() && (!isSkateEnabled() || canSkate())

    /**
     * The humans skating on the pond now (grandpa, when he skates).
     */
    val skaterState: List<game.skate.HumanActor>
        get() {
            val grandpa = scene.grandpaActor
            return if (grandpa.script is grandpa.SkatingScene) listOf(grandpa) else emptyList()
        }

    /**
     * The pig, who may join a scene.
     */
    val character: pig.PigActor
        get() = scene.arena.pig

    /**
     * Whether the script was started with grandma already in place ([hasFlag] [flag]).
     */
    fun isSkating(flag: Int): Boolean = hasFlag(flag)

    /**
     * Puts grandma at once at the navigation node [nodeId].
     */
    fun playAnimAt(nodeId: Int) {
        app.actions.ArenaTarget(nodeId).applyToActor(getScriptActor())
    }

    /**
     * Queues the walk [task] to the script's place.
     */
    fun setTarget(task: WalkAnimations.Task) {
        addScript(task)
    }

    /**
     * The step that ends the script.
     */
    val finishTask: WalkAnimations.Task
        get() = FinishTask()

    private class FinishTask : WalkAnimations.Task() {
        override fun onEnter() {
            val s = script
            finish()
            s.finish()
        }
    }

    /**
     * Lets grandma look about at random.
     */
    fun setHeadVariation() {
        grandma.setHeadMode(game.skate.HumanActor.HeadMode.RANDOM)
    }

    /**
     * Grandma, as the human whose head and tracks the script moves.
     */
    val humanActor: game.skate.HumanActor
        get() = human

    /**
     * Grandma, as the sprite the script's events come from.
     */
    val sprite: yo.lib.mp.gl.landscape.actor.LandscapeActor
        get() = getArenaActor()

    /**
     * The interaction grandma is in: an [app.actions.Interaction] with another actor, or a scene's
     * own interaction code (an Int), if any.
     */
    var interaction: Any? = null

    /**
     * The code grandma's interaction requests carry.
     */
    val interactionId: Int
        get() = INTERACTION_CODE

    val random: kotlin.random.Random
        get() = kotlin.random.Random.Default

    /**
     * The actors the script deals with (e.g. the artist painting grandma).
     */
    val sceneObjects = ArrayList<yo.lib.mp.gl.landscape.actor.LandscapeActor>()

    /**
     * The events the scripts of the arena send each other; an event with priority stays on as
     * an activity flag of the arena until it is unregistered.
     */
    val commandBuilder: CommandBuilder
        get() = CommandBuilder(getArenaActor().getArena())

    class CommandBuilder(private val arena: app.actions.Arena) {
        private val bus = script.EventBus.of(arena)
        private val flags = app.actions.ActivityFlags.of(arena)

        fun register(type: String, listener: script.EventBus.Listener) {
            bus.addListener(type, listener)
        }

        /**
         * Turns off the activity flag [type].
         */
        fun unregister(type: String) {
            flags.setFlag(type, false)
        }

        /**
         * Stops telling [listener] of the events it was registered for.
         */
        fun remove(listener: script.EventBus.Listener) {
            for (type in LISTENED_TYPES) bus.removeListener(type, listener)
        }

        fun event(event: script.EventBus.Event) {
            if (event.priority) flags.setFlag(event.type, true)
            bus.dispatch(event)
        }
    }

    /**
     * Seconds the current step has run.
     */
    var stepSeconds = 0f
        get() = if (currentAction === progressStep) field else 0f
        private set

    private var progressStep: Any? = null

    /**
     * Counts [seconds] of the current step's time.
     */
    fun updateProgress(seconds: Float) {
        val step = currentAction
        if (step !== progressStep) {
            progressStep = step
            stepSeconds = 0f
        }
        stepSeconds += seconds
    }

    /**
     * Ends the step running now once the animation on [track] has played out.
     */
    fun advanceTrack(track: Int, seconds: Float) {
        val entry = human.getTrackEntries()[track]
        if (entry != null && !entry.isComplete()) return
        (currentAction as? WalkAnimations.TaskStep)?.task?.finish()
    }

    /**
     * Asks the script to end: it finishes once its queued steps are done.
     */
    open fun requestFinish() {
        finish()
    }

    private val approaches = ArrayList<app.actions.ArenaActor.ApproachData>()

    /**
     * Tells [onApproach] when the actor named in [data] comes near grandma.
     */
    fun addApproach(data: app.actions.ArenaActor.ApproachData) {
        approaches.add(data)
        approaches.sortByDescending { it.priority }
    }

    /**
     * Called when an actor of [addApproach] came near grandma.
     */
    open fun onApproach(data: app.actions.ArenaActor.ApproachData) {}

    override fun onTick(time: Long) {
        if (approaches.isEmpty()) return
        val me = getArenaActor()
        val arena = me.getArena() as village.VillageArena
        for (data in approaches) {
            val other = arena.actorByName(data.name) ?: continue
            val near = kotlin.math.abs(other.worldX - me.worldX) < APPROACH_DISTANCE * me.projectionScale
            if (near && data.target == null) {
                data.target = other
                onApproach(data)
            } else if (!near) {
                data.target = null
            }
        }
    }

    /**
     * Called before each [onUpdate].
     */
    open fun onStep() {}

    /**
     * How likely the script is picked among grandma's activities, as its weight.
     */
    open fun getChanceScale(): Float = 1f

    override fun getWeight(): Float = getChanceScale()

    /**
     * The place the script happens at, if it has one.
     */
    open fun getTarget(): app.actions.ArenaTarget? = null

    /**
     * The season of the landscape ("winter"...), which decides where grandma goes.
     */
    val locationName: String
        get() = getArenaActor().landscape.context.season

    /**
     * Queues the animation [name], played once.
     */
    fun playTransition(name: String) {
        queueAnimation(name)
    }

    /**
     * Queues [script] as grandma's next activity. Steps it queues on this script when it starts
     * (an inner scene playing this script's transitions) run first, then it runs on to its end.
     */
    fun startActivity(script: script.Script) {
        add(ActivityStep(script))
    }

    private var inlineStart = false
    private val inlineCallbacks = ArrayList<() -> Unit>()

    private inner class ActivityStep(private val sub: script.Script) : app.tasks.ScriptAction() {
        override fun doStart() {
            val queue = commandProcessor
            val before = queue.size
            sub.actor = getArenaActor()
            inlineStart = true
            try {
                sub.start()
            } finally {
                inlineStart = false
            }
            val added = ArrayList<app.tasks.ScriptAction>()
            while (queue.size > before) added.add(0, queue.removeAt(queue.size - 1))
            for (callback in inlineCallbacks) added.add(app.tasks.CallbackTask(callback))
            inlineCallbacks.clear()
            queue.addAll(0, added)
            if (sub.isFinished || (sub.currentAction == null && sub.commandProcessor.isEmpty())) {
                finish()
                return
            }
            sub.onFinishSignal.addOnce { _: Any? -> finish() }
        }

        override fun doTick(f: Float) {
            if (!sub.isFinished) sub.tick(f)
        }
    }

    /**
     * Queues the step [action].
     */
    fun playAnim(action: app.tasks.ScriptAction) {
        addScript(action)
    }

    /**
     * Whether grandma may play the base animation [baseAnim] while this script runs.
     */
    open fun canPlayAnim(baseAnim: String): Boolean = true

    override fun isAnimationAllowed(baseAnim: String): Boolean = canPlayAnim(baseAnim)

    /**
     * Whether another script may ask grandma for [baseAnim] while this one runs.
     */
    open fun canAcceptScriptRequest(baseAnim: String): Boolean = true

    /**
     * Queues the step [task].
     */
    fun playAnim(task: WalkAnimations.Task) {
        addScript(task)
    }

    /**
     * Queues the animation [name], played once.
     */
    fun playAnimByName(name: String) {
        queueAnimation(name)
    }

    /**
     * Queues [script], run on grandma as a step.
     */
    fun runScript(script: script.Script) {
        addScript(script)
    }

    /**
     * Queues a wait of [ms].
     */
    fun queueWait(ms: Long) {
        pauseFor(ms)
    }

    /**
     * Calls [callback] when the script completes (not when it is cancelled).
     */
    fun onAddCompletion(callback: () -> Unit) {
        // Asked while an activity starts: the callback follows the steps it queued here.
        if (inlineStart) {
            inlineCallbacks.add(callback)
            return
        }
        onFinishSignal.addOnce { _: Any? -> if (!isCancelled) callback() }
    }

    private var finishWhenDone = false

    /**
     * Ends the script once the steps queued so far are done; at once when none is left or when
     * it was cancelled.
     */
    override fun finish() {
        if (isCancelled || isFinished || (currentAction == null && commandProcessor.isEmpty()) || currentAction is app.actions.FinishAction) {
            super.finish()
            return
        }
        finishWhenDone = true
        autoFinish = true
    }

    override fun getTrackHandler(): GrandmaTrackHandler {
        return trackHandler
    }

    fun getGrandma(): Grandma {
        return getActor() as Grandma
    }

    /**
     * "walk/start" always plays at 0.75 speed. Other names use the base rate.
     */
    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        if (name == "walk/start") {
            return 0.75f
        }
        return super.getAnimationSpeed(trackIndex, name)
    }

    override fun getCarryAnim(baseAnim: String): String {
        return when (baseAnim) {
            "walk/end_left" -> "tracks/hand/end/hand_carry_left"
            "walk/end_right" -> "tracks/hand/end/hand_carry_right"
            else -> super.getCarryAnim(baseAnim)
        }
    }

    /**
     * Out paths resolve to "rotation/0" when z is true and to no walk animation when it is false.
     * A "milk/end" name resolves to "rotation/0" only when z is true.
     */
    override fun resolveWalkAnim(walkAnim: String, z: Boolean): String? {
        if (walkAnim.contains("milk/end") && z) {
            return "rotation/0"
        } else {
            if (HomeScenePaths.getOutPaths().contains(walkAnim)) {
                if (z) {
                    return "rotation/0"
                } else {
                    return null
                }
            } else {
                return super.resolveWalkAnim(walkAnim, z)
            }
        }
    }

    /**
     * Leaving the second out path or a home_out carry track cuts over with no blend.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == HomeScenePaths.getOutPaths()[1] || cur == "tracks/hand/home_out/hand_carry_right" || cur == "tracks/hand/home_out/hand_carry_left") {
            return 0f
        }
        return super.getBlendTime(cur, next)
    }

    inner class GrandmaTrackHandler(script: ScriptArenaActor) : TrackHandler(script) {
        /**
         * The listener is attached only to track-0 entries playing the second out path. Entries
         * for other tracks or animations get none.
         */
        override fun createTrackEntry(index: Int, data: AnimationData): SpineTrackEntry? {
            var entry = super.createTrackEntry(index, data)
            if (index == 0) {
                val name = data.getName()
                if (name == HomeScenePaths.getOutPaths()[1] && entry != null) {
                    val owner = this@GrandmaBase
                    entry.setListener { state: SpineAnimationState, trackIndex: Int, trackDir: SpineTrackEntry, animationName: String -> handleTrackEvent(owner, state, trackIndex, trackDir, animationName) }
                }
            }
            return entry
        }

        private fun handleTrackEvent(
            owner: GrandmaBase,
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            name: String,
        ) {
            // Any event on track 2 clears flipping. On track 5, only a "flip" event does. Other
            // tracks are ignored.
            when (trackIndex) {
                2 -> owner.setFlipping(false)
                5 -> {
                    if (name == "flip") {
                        owner.setFlipping(false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The code of grandma's interaction requests.
         */
        const val INTERACTION_CODE = 2

        /**
         * How near (world units, scaled) an actor comes to count as approaching.
         */
        const val APPROACH_DISTANCE = 150f

        private val LISTENED_TYPES = listOf("appear", "disappear", "dog_bark", "beware_road", "interaction_request", "interaction_response", "grandma_bench")
    }
}

/**
 * Whether grandma's interaction is over; a scene's interaction code never runs out by itself.
 */
internal val Any.isFinished: Boolean
    get() = (this as? app.actions.Interaction)?.isFinished ?: false

internal fun Any.cancel() {
    (this as? app.actions.Interaction)?.cancel()
}
