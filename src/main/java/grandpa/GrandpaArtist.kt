/*
 * Runs grandpa's painting scene in one of three variants: 0 paints a tree, 1 paints with grandma,
 * 2 paints a snowman. onActivate settles the variant, asking grandma's scene in variant 1, and
 * queues grandpa's way to the painting spot. onThinkIdle then queues the painting clips, the turn,
 * the way home and the end. ActionTask plays each clip and shares the isPainting flag with the
 * scene, while the overrides choose the walk clips, their speed and which changes are not blended.
 */
package grandpa

import app.actions.InteractionHub
import app.actions.ScriptTask
import app.events.CallbackEvent
import app.Directions
import app.interaction.ScriptInteraction
import app.log.AppLogger
import app.math.Vector2
import app.moves.PauseAction
import app.moves.TurnAction
import app.moves.WalkToSpotAction
import app.strings.AnimationNames
import app.tasks.SpineAnimationAction
import rs.core.MpLogger
import rs.core.p

class GrandpaArtist(_variant: Int) : GrandpaActor2("grandpa_artist"), InteractionHub.Listener {
    private var variant = _variant

    private var interactionResponse = 0
    override val isReadyToAct: Boolean
        get() = pathfinder.isIdle() && !stageLayer.isLocked()

    /**
     * Matches exactly the six walk clips activityLabel can return.
     */
    private val isWalkAnimation: (String) -> Boolean
        get() = { s ->
            s == "artist/walk" || s == "artist/summer_tree/walk2" ||
                    s == "artist/monalisa/walk2" ||
                    s == "artist/diagonal_walk_45" ||
                    s == "artist/monalisa/diagonal_walk_from_45" ||
                    s == "artist/diagonal_walk_from_45"
        }

    private val isInterruptible: Boolean = true

    override fun onThinkIdle() {
        if (this.currentTask?.isDone() == false) this.currentTask?.cancel()
        interaction = null
        // Only the tree and snowman variants get painting clips here; variant 1 goes straight to
        // the way home.
        if (variant == 0 || variant == 2) {
            val start = viewContext.context.seasonInfo.id
            grandpa.setSkinOverride(if (variant == 0) "paint_tree/" + start else "paint_object/snowman")
            // There are six rounds, and an idle clip comes before a paint clip when randomInt(3)
            // gives 0.
            for (i in 0..5) {
                if (timeline.randomInt(3) == 0) addAction(
                    ActionTask(
                        summerTreeIdleFrames[i]
                    )
                )
                addAction(ActionTask(summerTreePaintFrames[i]))
            }
            addAction(ActionTask("artist/summer_tree/finish"))
        }
        // This runs once the painting is done and only logs an error when grandpa is not spawned;
        // the scene goes on.
        queueCallback { event -> checkGrandpaSpawned(event) }
        addAction(TurnAction(2))
        addAction(PauseAction())
        val task = GrandpaActor.HomeEntryTask(
            grandpa
        )
        task.setAutoClose(false)
        // The home-in pair depends on the variant: the monalisa pair for 1, the summer tree pair
        // otherwise.
        task.setHomeInAnimations(if (variant == 1) Pair(
            "artist/monalisa/home_in",
            "artist/home_in"
        ) else Pair("artist/summer_tree/home_in", "artist/home_in"))
        addAction(task)
        scheduleIdle()
    }

    override fun onEvent(event: Any) {
        handleInteractionEvent(event as InteractionHub.Message)
    }

    fun handleInteractionEvent(event: InteractionHub.Message) {
        if (MpLogger.rd && isDebug) p("===" + actor?.name + ".onEvent(" + event.type + ")")
        if (event.type == "interaction_response") {
            // A response without a sender throws here. Only a response from grandma's scene is
            // taken, and a value of 1 opens the interaction.
            val requester = checkNotNull(event.sender)
            if (requester.actor == activateActor().grandmaAnimations) {
                interactionResponse = event.value
                if (interactionResponse == 1) interaction = ScriptInteraction(
                    this, requester, ScriptTask.Mode.NONE
                )
            }
        }
    }

    override fun onActivate() {
        setWalkSpeedScale(1.2f)
        setIdleChance(0.1f)
        // Unless flag 2 is set or an answer has already come in, the scene falls back to the tree
        // variant.
        if (variant == 1) {
            animationController.addListener("interaction_response", this)
            animationController.dispatch(
                InteractionHub.Message("interaction_request", this, interactionTarget)
            )
            if (!hasFlag(2) && interactionResponse == 0) variant = 0
        }
        val pos: Vector2 = if (variant == 1) Vector2(
            -100f,
            -20f
        ) else Vector2(0f, 0f)
        // The snowman variant ends at once when the arena's target object is hidden.
        if (variant == 2 && !activateActor().scenery.targetObject.isVisible) {
            scheduleIdle()
            return
        }
        // Variant 1 stands at spot 7 moved by (-100, -20); the other variants stand at spot 46
        // with no offset.
        val scene = if (variant == 1) 7 else 46
        // Flag 1 puts grandpa straight at the spot, facing left. Otherwise he comes out of home,
        // walks there and, for tree or snowman, plays the start clip.
        if (hasFlag(1)) {
            setDirection2(1)
            spawnAtOffset(scene, pos)
        } else {
            spawnAtHome(1)
            addAction(WalkToSpotAction(scene, pos, true))
            if (variant == 0 || variant == 2) {
                addAction(ActionTask("artist/start"))
            }
        }
    }

    override fun onDeactivate() {
        animationController.removeListener(this)
        grandpa.setSkinOverride(null)
    }

    override fun activityLabel(f: Float, entering: Boolean): String {
        // This only applies during the plain walk: entering walks under 20 use the straight clip
        // when grandpa faces left, else a variant walk2, and longer ones go diagonal. For example,
        // leaving with f = 30 in variant 0 gives "artist/diagonal_walk_from_45".
        return if (arenaActor.getCurrentAnimation() == "walk") {
            if (entering) {
                if (f < 20f) if (depthValue == 1) "artist/walk" else (if (variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                ) else "artist/diagonal_walk_45"
            } else {
                if (f < 20f) "artist/walk" else (if (variant == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45")
            }
        } else super.activityLabel(f, entering)
    }

    override fun getAnimationSpeed(i: Int, name: String): Float {
        // Walk clips take the actor's base speed; other clips keep the inherited speed.
        return if (isWalkAnimation(name)) arenaActor.baseSpeed else super.getAnimationSpeed(i, name)
    }

    private fun checkGrandpaSpawned(event: CallbackEvent): Unit {
        if (!isRunning) return Unit
        if (!grandpa.isSpawned) {
            AppLogger.error(IllegalStateException("grandpa is not spawned"))
        }
        return Unit
    }

    override fun getNextAnimation(i: Int): Pair<String, String> {
        // Only index 1 is accepted, and any other index makes require throw. Grandpa and the door
        // both play "artist/home_out".
        require(i == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // These changes cut without blending: the first start clip, the home clips, finish into
        // walk, anything leaving monalisa start and anything into or out of monalisa finish.
        if (cur == "" && next == "artist/start") return 0f
        if (next == "artist/home_out") return 0f
        if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") return 0f
        if ((cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") ||
            (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") ||
            (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45")
        ) return 0f
        if (cur == "artist/monalisa/start") return 0f
        if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") return 0f
        return super.getTransitionDuration(cur, next)
    }

    inner class ActionTask(private val actionId: String) : SpineAnimationAction() {
        private val label: String

        init {
            label = "action(" + actionId + ")"
        }

        override val name: String
            get() = label

        override fun onStart() {
            // Zeroes the first three velocity components so grandpa has no drift while the clip
            // plays.
            val offset = motion.velocity
            offset.values[0] = 0f
            offset.values[1] = 0f
            offset.values[2] = 0f
            // The clip after "artist/monalisa/start" turns grandpa to the opposite side. The flag
            // is then set again only when this clip is that start.
            if (isPainting) {
                isPainting = false
                setDirection2(Directions.opposite(depthValue))
            }
            isPainting = actionId == "artist/monalisa/start"
            spineController.setAnimation(
                0, actionId, false
            )
        }

        override fun onTick(f: Float) {
            advanceAnimation(0, f)
        }
    }

    /**
     * Shared by every ActionTask of this scene; it is true while the last clip started was
     * "artist/monalisa/start".
     */
    private var isPainting = false

    companion object {
        private val summerTreePaintFrames = AnimationNames.numbered("artist/summer_tree/paint_", 6, 1)
        private val summerTreeIdleFrames = AnimationNames.numbered("artist/summer_tree/idle_", 6, 1)
        val monaLisaPaintFrames = AnimationNames.numbered("artist/monalisa/paint_", 6, 1)
        val monaLisaIdleFrames = AnimationNames.numbered("artist/monalisa/idle_", 7, 1)
    }
}
