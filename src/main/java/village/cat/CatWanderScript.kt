/*
 * Drives a cat's own idle life in the village arena. Each idle think picks one option in priority
 * order and queues a GoTargetAnimalScript toward it: a gift, a bench or tree target, the snow
 * scene, a UFO abduction, and last a remembered or new wander target. Grandma play and knit
 * requests come in through acceptActivity, which marks an interaction as running and leaves the
 * real start to queued callbacks. Cat fights and UFO abductions first wait on the other actor's
 * wait task and then run their setup from a queued callback. The script subscribes to the
 * "beware_road" cat flag in onActivate and unsubscribes in onStop.
 */
package village.cat

import app.actions.ActivityFlags
import app.actions.ActivityResult
import app.actions.ArenaTarget
import app.actions.LevelActor.ActorLevel
import app.logging.AppLogger
import app.task.Task
import app.tasks.ExternalWaitTask
import app.time.TimeUtils
import kotlin.random.Random
import rs.core.MpLogger
import rs.core.log
import village.animal.AnimalStance
import village.animal.AnimalTargetBase
import village.GoTargetAnimalScript
import village.animal.TargetSelector
import village.arena.WanderRandomTarget
import village.common.AnimalDirection
import village.common.GrandmaKnitFlags
import village.interactions.CatFightInteraction
import village.interactions.InteractionGrandmaCatKnit
import village.interactions.InteractionGrandmaCatPlay
import village.map.ArenaLevel.AnimalLevel
import village.ufo.Ufo

/**
 * Autonomous cat wandering behavior
 * Wander action, interaction with objects, fighting
 */
class CatWanderScript(cat: Cat? = null) : CatScript("CatWander"), ActivityFlags.Listener<ActivityFlags.Event> {

    /**
     * Wander target kept across idle thinks so the cat keeps heading for the same place.
     * onThinkIdle clears it when a priority target wins or when the selector cannot resolve it,
     * and walkToRandomPoint throws unless it is null.
     */
    private var walkTarget: ArenaTarget? = null
    /**
     * Set when a grandma interaction is accepted and cleared by the callback that beginInteraction
     * queues. While it is set, isCommandBlocked returns true without starting a random walk.
     */
    private var interactionRunning = false
    private val targetSelector = TargetSelector(this)

    init {
        setNeedsUpdate(false)
        // A cat passed to the constructor is bound as the actor at once; with null, no actor is
        // set here.
        cat?.let { setActor(it) }
    }

    // ==================== Cat fight ====================

    private fun addCatFighter() {
        // Sets up a fight between this script's actor and the arena's cat2. Both go into
        // CatFightInteraction, and cat2 is reset, placed on the interaction's level facing the
        // opposite of its direction, and sent to SecondCatTarget by its own script. It is only
        // reached through the callback that startCatFight queues behind cat2's wait task.
        getCat().resetState()

        val generator = CatFightInteraction(getArenaActor(), getCat())

        // When isActivityStanding(1) is true, the first actor is stopped and seated, and the same
        // flag makes cat2's script start sitting.
        val lie = this.isActivityStanding(1)

        if (lie) {
            getArenaActor().stopActor()
            getArenaActor().setStance(AnimalStance.SIT)
        }

        val activity = "cat_fight"
        getCat().setGoingActivity(activity)
        if (MpLogger.rd && getCat().getActivity() == getCat().getGoingActivity()) throw IllegalStateException("cat2 activity state broken")

        // Only logged, not thrown, before the fight start command is pushed.
        if (!getCommandProcessor().isEmpty()) AppLogger.error("no commands must be on stack here")

        getArenaActor().setGoingActivity(activity)

        addCommand(generator.StartCommand())
        getCat().levelId = generator.levelId
        getCat().direction = AnimalDirection.opposite(generator.direction)
        getCat().applyStand()
        getCat().setSkin("black")

        getCat().stopActor()

        // Cat2 runs its own script carrying this script's activity name and the sitting flag
        // chosen above.
        val script = GoTargetAnimalScript(generator.SecondCatTarget())
        script.startActivity = getActivityName()
        script.startSitting = lie
        getCat().runScript(script)
    }

    fun startCatFight() {
        // The fight setup is queued behind a task that waits on cat2's wait task.
        addTask(ExternalWaitTask(getCat().getWaitTask()))

        queueCallback {
            addCatFighter()
        }
    }

    // ==================== Interaction ====================

    private fun beginInteraction() {
        // Stops any walk and raises interactionRunning. The flag is lowered by a callback queued
        // now, so a start callback the caller queues afterwards runs with it already cleared.
        interruptWalk()
        interactionRunning = true

        queueCallback {
            interactionRunning = false
        }
    }

    // ==================== Idle ====================

    fun startIdle() {
        queueCallback {
            resumeIdle()
        }
    }

    private fun walkToRandomPoint() {
        // Picks any map level at random and keeps the current heading, turning around 10% of the
        // time. After the walk, tryBackyardWander may queue a stroll.
        val randomNode = getArenaMap().getLevels().random().getType()
        var dir = getAnimal().direction
        if (Random.nextFloat() < 0.1f) {
            // turn around
            dir = AnimalDirection.opposite(getAnimal().direction)
        }
        // Callers must clear walkTarget first, as isCommandBlocked does.
        if (walkTarget != null) throw IllegalStateException("walkTarget is $walkTarget")

        walkToLevel(randomNode, dir) {
            tryBackyardWander()
        }
    }

    // ==================== Grandma knit ====================

    private fun grandmaKnitStart(generator: InteractionGrandmaCatKnit, activity: String) {
        // Runs from the callback queued in acceptActivity and clears the pending state set there.
        // Knit is also accepted for a hidden cat, so a hidden cat is first placed standing on the
        // bench, facing 2, and made visible.
        getCommandProcessor().setPending(false)

        if (!getArenaActor().isVisible) {
            getArenaActor().levelId = AnimalLevel.BENCH
            getArenaActor().direction = 2
            getArenaActor().applyStand()
            getArenaActor().isVisible = true
        }

        GrandmaKnitFlags.setCatWantsKnit(false)

        val queue = getCommandProcessor()
        // Leftover commands are logged by name and the actor is finished at once before the knit
        // sub-script runs.
        if (!queue.isEmpty()) {
            val names = ArrayList<String>()
            for (c in queue.getCommands()) {
                names.add(c.name)
            }
            AppLogger.addInfo("commands", names.joinToString(", "))
            AppLogger.error("CommandProcessor is not empty")
            getArenaActor().finishNow()
        }

        this.runSubScript(GoTargetAnimalScript(generator.CatTarget()).apply { this.startActivity = activity })
    }

    // ==================== Grandma play ====================

    private fun grandmaPlayStart(generator: InteractionGrandmaCatPlay, activity: String) {
        getCommandProcessor().setPending(false)
        // Play was accepted on the tree; check throws if the cat has left TREE by the time this
        // callback runs.
        check(getArenaActor().levelId === AnimalLevel.TREE)
        this.runSubScript(GoTargetAnimalScript(generator.CatTarget()).apply { this.startActivity = activity })
    }

    private fun onIdleFinished(e: Task) {
        // A cancelled or failed walk ends here. After a completed walk, a cat fight starts 10% of
        // the time; otherwise the backyard wander action is queued.
        if (e.isCancelled || e.isFailed()) return
        if (Random.nextFloat() < 0.1f) {
            // fight
            startCatFight()
        } else {
            queueScript(WanderBackyardAction())
        }
    }

    private fun getCat(): Cat {
        return getArena().cat2
    }

    override fun onStop() {
        getCatFlags().unsubscribe(this)
    }

    private fun resumeIdle() {

        // Even split: either the animal moves to a random level and starts walking, or resetActor
        // re-places it and a backyard stroll may follow.
        val r = Random.nextFloat()
        if (r < 0.5f) {
            getAnimal().levelId = getArenaMap().getLevels().random().getType()
            getAnimal().startWalking()
        } else {
            resetActor()
            tryBackyardWander()
        }
    }

    override fun onActivate() {
        getCatFlags().subscribe("beware_road", this)
    }

    private fun chooseBenchTarget(): AnimalTargetBase? {
        // Checked in this order. First, the milk bowl, when the arena state is ready and the
        // target applies. Second, the grandma bench, once the cat has sat longer than a random
        // 10–99 s; for example, 45 s sitting with a draw of 30 gives 45000 > 30000 ms, so the
        // bench is chosen. Third, the milk bowl while not ready, after lying longer than a random
        // 30–59 s. Bounds are drawn anew on each call, and null means no match.
        val li = getArena().getArenaState()

        if (getCatFlags().isFlagSet("milk_bowl")
            && li.isReady()
        ) {
            val b = MilkBowlTarget(getArena())
            if (b.canApply()) return b
        }

        if (getCatFlags().isFlagSet("grandma_bench")) {
            val abs = TimeUtils.now() - getArena().getCatStats().sitStartTime
            if (abs > Random.nextInt(10, 100) * 1000L) {
                val b = GrandmaBenchTarget(this)
                return b
            }
        }

        if (getCatFlags().isFlagSet("milk_bowl")
            && !li.isReady()
        ) {
            val abs = TimeUtils.now() - getArena().getCatStats().lieStartTime
            if (abs > Random.nextInt(30, 60) * 1000L) {
                return MilkBowlTarget(getArena())
            }
        }
        return null
    }

    private fun pickTarget(): ArenaTarget? {
        // A gift waiting for this actor comes before anything else. After that the choice depends
        // on the script's level: bench targets on BENCH, fishing on TREE when it can apply,
        // otherwise null.
        val giftState = getArena().getVillage().findGift(getActor().name)
        if (giftState != null) {
            return CatGift.GiftUnwrapState(getArenaActor(), giftState)
        }

        if (this.levelId === AnimalLevel.BENCH) {
            return this.chooseBenchTarget()
        }

        if (this.levelId === AnimalLevel.TREE) {
            val tr = FishingTarget(this)
            if (tr.canApply()) return tr
        }
        return null
    }

    private fun pickNextTarget(): ArenaTarget {
        // On the backyard, the backyard target is taken 20% of the time, and only when it lies
        // ahead. The x distance times the facing sign must be positive; for example, a target at
        // 300 and a cat at 100 with sign +1 gives 200.
        if (getArenaActor().levelId === AnimalLevel.BACKYARD) {
            val bt: ArenaTarget = CatBackyard.ArenaBackyardTarget(getArena())
            val right = (bt.getTargetX() - getArenaActor().worldX) * AnimalDirection.sign(
                getArenaActor().direction
            )

            if (right > 0.0f) {
                if (Random.nextFloat() < 0.2f) return bt
            }
        }

        // On the tree, a tree target is tried 20% of the time unless tree_shake is set, and only
        // if it can apply to the script actor.
        if (getArenaActor().levelId === AnimalLevel.TREE) {
            val bt: ArenaTarget = ArenaTreeTarget(this)
            if (!getCatFlags().isFlagSet("tree_shake")) {
                if (Random.nextFloat() < 0.2f) {
                    if (bt.canApplyTo(getScriptActor())) return bt
                }
            }
        }
        var target: ArenaTarget? = null

        // Half the time a random target is tried; if that gives null, or in the other half, the
        // cat wanders to a random point.
        if (Random.nextFloat() < 0.5f) {
            target = pickRandomTarget()
        }

        if (target == null) {
            target = WanderRandomTarget()
        }


        return target
    }

    override fun onEvent(event: ActivityFlags.Event) {
        if (isDebug() || getScriptActor().isDebugMode()) log("===" + getActor().name + ".onEvent(" + event.name + ")")

        if (event.name == "beware_road") {
            // do nothing
        }
    }

    fun resetActor() {
        // Re-places the animal: visible, direction 1 or 2 at random, on a random level. The level
        // then becomes the bench when the arena is open and ready or grandma_bench is set, or else
        // the tree facing 2 when fishing is set. applyStand runs last, so it uses the final level.
        if (!getAnimal().isPlaced()) {
            resetActors()
        }

        getAnimal().isVisible = true

        getAnimal().direction = if (Random.nextBoolean()) 1 else 2
        getAnimal().levelId = getArenaMap().getLevels().random().getType()

        val li = getArena().getArenaState()
        if ((li.isOpen() && li.isReady())
            || getDirector().getStateFlags().isFlagSet("grandma_bench")
        ) {
            getAnimal().levelId = AnimalLevel.BENCH
        } else if (getDirector().getStateFlags().isFlagSet("fishing")) {
            getAnimal().direction = 2
            getAnimal().levelId = AnimalLevel.TREE
        }

        getAnimal().applyStand()
    }

    fun getUfo(): Ufo {
        return getArena().getUfo()
    }

    fun startUfoAbduction() {
        // Waits for the UFO's wait task, interrupts the cat's current activity, then queues the
        // starter that builds UfoAbductionActivity.
        addTask(ExternalWaitTask(getUfo().getWaitTask()))

        queueCallback {
            getArenaActor().interruptActivity()
        }

        this.queueScript(UfoAbductionActivity.AbductionStarter())
    }

    fun tryBackyardWander() {

        // A stroll in the current facing direction is queued only on the backyard, and only 10% of
        // the time.
        if (levelId === AnimalLevel.BACKYARD
            && Random.nextFloat() < 0.1f
        ) {
            val s = GoTargetAnimalScript(CatStroll.Target(getArenaActor().direction))
            queueScript(s)
        }
    }

    override fun acceptActivity(activityId: String): ActivityResult {
        // A busy actor rejects every request. Grandma play is accepted only on the tree, and knit
        // only on the bench or while hidden. Each accepted request sets the going activity, starts
        // the interaction and queues its start callback, leaving the command processor pending
        // until that callback runs. Any other id is passed on.
        if (getArenaActor().isBusy()) {
            return ActivityResult.REJECT
        }

        if (activityId == "cat_play_grandma" && getArenaActor().levelId === AnimalLevel.TREE) {
            val generator = getArena().getGrandma().getInteraction() as InteractionGrandmaCatPlay

            getArenaActor().setGoingActivity(activityId)
            beginInteraction()

            this.queueCallback {
                this.grandmaPlayStart(generator, activityId)
            }
            getCommandProcessor().setPending(true)

            return ActivityResult.ACCEPT
        }
        if (activityId == "activity_knit" && (getArenaActor().levelId === AnimalLevel.BENCH || !getArenaActor().isVisible)) {
            log("cat before play knit, cat.levelId=" + getArenaActor().levelId + ", cat.isVisible=" + getArenaActor().isVisible)

            GrandmaKnitFlags.setCatWantsKnit(true)

            val generator = getArena().getGrandma().getInteraction() as InteractionGrandmaCatKnit
            getArenaActor().setGoingActivity(activityId)

            beginInteraction()
            this.queueCallback {
                this.grandmaKnitStart(generator, activityId)
            }
            getCommandProcessor().setPending(true)
            getCommandProcessor().setBlocked(false)

            return ActivityResult.ACCEPT
        }

        return ActivityResult.PASS
    }

    override fun isCommandBlocked(): Boolean {
        // Always returns true. Outside an interaction it also hides the animal, drops the
        // remembered wander target and starts a walk to a random level.
        if (interactionRunning) return true

        getAnimal().isVisible = false
        this.walkTarget = null
        walkToRandomPoint()


        return true
    }

    override fun onThinkIdle() {
        // An unplaced actor is re-placed first; a level still UNDEFINED after that throws.
        if (!getScriptActor().isPlaced()) {
            resetActor()
            tryBackyardWander()
        }

        if (getArenaActor().levelId == ActorLevel.UNDEFINED) throw IllegalStateException("level undefined")

        // A priority target that can apply is walked to directly, ignoring bounds, and it drops
        // any remembered wander target.
        val target1 = this.pickTarget()
        if (target1 != null) {
            if (target1.canApply()) {
                this.walkTarget = null
                val script = GoTargetAnimalScript(target1)

                script.isIgnoreBounds = true
                queueScript(script)

                return
            }
        }

        // In winter, off the bench and while it snows, the snow scene starts 10% of the time, or
        // always when MpLogger.rd is set.
        if (getFlagName() == "winter") {
            if (getArenaActor().levelId !== AnimalLevel.BENCH) {
                if (CatUnderSnowScene.isSnowing(getArenaActor())) {
                    if (Random.nextFloat() < 0.1f || MpLogger.rd) {
                        queueScript(CatUnderSnowScene())
                        return
                    }
                }
            }
        }

        // The chance scales with the UFO: abductionChance 2 gives 0.04, a 4% chance per think. It
        // also needs the arena to allow abducting this actor and the UFO not to be busy.
        if (Random.nextFloat() < 0.02f * getUfo().abductionChance
            && getArena().canAbduct(getArenaActor())
            && !getUfo().isBusy()
        ) {
            getUfo().setGoingActivity("catUfoAbduction")

            startUfoAbduction()
            return
        }

        var target: ArenaTarget? = null
        target = walkTarget
        if (target == null) {
            target = pickNextTarget()
            this.walkTarget = target
        }


        // An unresolved target is walked to directly and forgotten. A resolved node is walked to
        // while the target stays remembered, and onIdleFinished decides what follows.
        val node = targetSelector.resolve(target)
        if (node == null) {
            walkTarget = null
            queueScript(GoTargetAnimalScript(target))
        } else {
            addScript(GoTargetAnimalScript(node)) {
                onIdleFinished(it)
            }
        }
    }

}
