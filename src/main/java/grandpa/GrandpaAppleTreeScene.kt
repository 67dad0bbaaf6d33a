/*
 * Plays the scene in which grandpa kicks and shakes an apple tree. A Spine tree skeleton and an
 * apple overlay actor are animated alongside him. playShakeSequence queues a random,
 * season-dependent run of ShakeAction and ShakeMega2Action steps, then dispatches a sticky
 * "tree_shake" event that onActivate cancels by name. When an action starts, it picks grandpa's
 * animation through resolveIdleAnimation, the tree's through resolveIdleAnimation2 and the
 * overlay's through resolveAppleAnimation, and attaches sound listeners. While it runs, it eases
 * grandpa toward navigation node 8, damps his velocity and keeps the overlay beside him, finishing
 * once both his and the tree's track 0 are complete.
 */
package grandpa

import animation.AnimationSpeed
import app.actions.ActorEventBus
import app.actions.ArenaTarget
import app.tasks.ScriptAction
import math.Vector2
import math.Vector3
import rs.core.MpLogger
import rs.lib.mp.spine.SpineObject
import spine.actor.AnimationRequest
import spine.actor.SpineActor
import kotlin.math.exp

/**
 * Runs as a GrandpaActor2 with the id "grandpa_apple_tree" and subscribes itself to its animation
 * controller's event bus in onActivate.
 */
class GrandpaAppleTreeScene : GrandpaActor2("grandpa_apple_tree"), ActorEventBus.Listener<ActorEventBus.Event> {
    /**
     * Created on the first getTreeActor call; later calls return that same TreeActor instance.
     */
    private val treeActorLazy by lazy { TreeActor() }

    /**
     * Indexed by an action index: 0 kick, 1 shake, 2 and 3 mega shakes, 4 juggle, 5 sky look, 6
     * collection, 7 eat. An index outside 0..7 throws ArrayIndexOutOfBoundsException in
     * resolveIdleAnimation, and resolveWalkAnimation also matches against these names.
     */
    private val shakeAnimations = arrayOf(
        "tree/kick_tree",
        "tree/shake_apple_tree",
        "tree/shake_apple_tree_mega",
        "tree/shake_apple_tree_mega2",
        "apple/juggle apples",
        "reaction/look_in_the_sky",
        "apple/collection",
        "apple/eat"
    )
    /**
     * Tree skeleton animation names by index; the actions in this file look up only indices 0 to
     * 3.
     */
    private val idleAnimations = arrayOf(
        "kick_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "idle"
    )
    /**
     * Scene names in which the tree carries apples; only these allow kicks in the random loop and
     * add the collection finale.
     */
    private val appleSeasons = listOf("summer")

    /**
     * Finishes the scene as soon as it is asked to think while idle.
     */
    override fun onThinkIdle() {
        finish()
    }

    override fun onActivate() {
        // Cancels a queued "tree_shake" event, such as the one playShakeSequence dispatches,
        // before subscribing this scene to the animation controller.
        getContext().getEventQueue().cancel("tree_shake")
        this.getAnimationController().subscribe(this)
    }

    override fun onEvent(event: ActorEventBus.Event) {
    }

    override fun getTreeActor(): ArenaTarget = treeActorLazy

    /**
     * Resolved through activateActor() on every read, so these getters follow the currently active
     * tree instead of holding a stored reference.
     */
    private val treeSprite: SpineActor get() = activateActor().getTree().getBodyActor()

    private val appleActor: SpineActor get() = activateActor().getTree().getOverlayActor()

    private val spineObject: SpineObject get() = treeSprite.getSpineObject()

    /**
     * Only queues actions and sets apple slot alpha; the actions themselves run later in queue
     * order.
     */
    override fun playShakeSequence() {
        // When MpLogger.getRd() is true, a fixed trio of mega2 shake, mega shake and kick is
        // queued ahead of the random part.
        if (MpLogger.getRd()) {
            addAction(ShakeMega2Action())
            addAction(ShakeAction(2))
            addAction(ShakeAction(0))
        }
        var i: Int
        // The loop runs for i = 0 up to and including i2, so it queues i2 + 1 kicks; with i2 = 2
        // that is three kicks, each followed half the time by the sky-look action (index 5).
        var i2 = getTimeline().nextIntInRange(1, 3)
        if (i2 >= 0) {
            i = 0
            while (true) {
                addAction(ShakeAction(0))
                if (getTimeline().nextBoolean()) {
                    addAction(ShakeAction(5))
                }
                if (i == i2) {
                    break
                }
                i++
            }
        }

        // The winter branch checks the landscape model's season id, while the branches below check
        // getSceneName().
        val name = getLandscapeView().getModel().getSeason().getId()
        if (name == "winter") {
            // Hides both apple slots on the tree skeleton, so no apples show in winter.
            spineObject.setSlotAlpha("apple_1", 0.0f)
            spineObject.setSlotAlpha("apple_2", 0.0f)
            // Queues i2 + 1 plain shakes (index 1), then closes with one mega shake (index 2).
            i2 = getTimeline().nextIntInRange(1, 3)
            if (i2 >= 0) {
                i = 0
                while (true) {
                    addAction(ShakeAction(1))
                    if (i == i2) {
                        break
                    }
                    i++
                }
            }
            addAction(ShakeAction(2))
        } else {
            // Spring and "naked" scenes only hide the apples and add nothing after the opening
            // kicks.
            if (listOf("spring", "naked").contains(getSceneName())) {
                spineObject.setSlotAlpha("apple_1", 0.0f)
                spineObject.setSlotAlpha("apple_2", 0.0f)
            } else {
                // Queues i2 + 1 random picks, where 0 is a kick, 1 a shake and 2 a
                // ShakeMega2Action; with i2 = 3 that is four picks.
                i2 = getTimeline().nextIntInRange(3, 6)
                if (i2 >= 0) {
                    i = 0
                    while (true) {
                        var selected = getTimeline().nextInt(3)
                        // A kick only makes sense while there are apples on the tree
                        if (selected == 0 && !appleSeasons.contains(getSceneName())) {
                            selected = 1
                        }
                        when (selected) {
                            0 -> addAction(ShakeAction(0))
                            1 -> addAction(ShakeAction(1))
                            2 -> addAction(ShakeMega2Action())
                        }
                        if (i == i2) {
                            break
                        }
                        i++
                    }
                }

                // Finale with apples: collection (index 6), then either juggle (4) or eat (7),
                // chosen with equal chance through nextBoolean.
                if (appleSeasons.contains(getSceneName())) {
                    addAction(ShakeAction(6))
                    if (getTimeline().nextBoolean()) {
                        addAction(ShakeAction(4))
                    } else {
                        addAction(ShakeAction(7))
                    }
                }
            }
        }
        // Dispatched only after every action is queued; onActivate cancels it by the same
        // "tree_shake" name.
        getAnimationController().dispatch(ActorEventBus.Event("tree_shake", this, sticky = true))
    }


    /**
     * Grandpa's animation for an action index. Winter swaps indices 0, 2 and 3 for winter
     * variants, and autumn swaps 2 and 3; everything else falls through to shakeAnimations. For
     * example, index 3 in autumn gives "tree/shake_autumn_tree_mega2", while index 0 in autumn
     * gives "tree/kick_tree".
     */
    private fun resolveIdleAnimation(i: Int): String {
        when (i) {
            0 -> {
                when (getSceneName()) {
                    "winter" -> {
                        return "tree/kick_winter_tree"
                    }
                }
            }
            2 -> {
                when (getSceneName()) {
                    "winter" -> {
                        return "tree/shake_winter_tree_mega"
                    }
                    "autumn" -> {
                        return "tree/shake_autumn_tree_mega"
                    }
                }
            }
            3 -> {
                when (getSceneName()) {
                    "winter" -> {
                        return "tree/shake_winter_tree_mega"
                    }
                    "autumn" -> {
                        return "tree/shake_autumn_tree_mega2"
                    }
                }
            }
        }
        return shakeAnimations[i];
    }

    /**
     * The tree skeleton's animation for an index; the result is idleAnimations[i] in every scene,
     * e.g. index 2 gives "shake_apple_tree_mega".
     */
    private fun resolveIdleAnimation2(i: Int): String {
        when (i) {
            0, 2 -> {
                when (getSceneName()) {
                    "autumn" -> {
                    }
                    "winter" -> {
                    }
                }
            }
            3 -> {
                when (getSceneName()) {
                    "autumn" -> {
                    }
                    "summer" -> {
                    }
                    "winter" -> {
                    }
                }
            }
        }
        return idleAnimations[i];
    }

    /**
     * Apple overlay animation, where null leaves the overlay untouched. Winter gives the kick
     * variant for 0 and 1, and winter or autumn give mega variants for 2 and 3; any other scene,
     * or index 4 and above, returns null.
     */
    private fun resolveAppleAnimation(i: Int): String? {
        when (i) {
            0, 1 -> {
                when (getSceneName()) {
                    "winter" -> {
                        return "kick_winter_tree"
                    }
                }
            }
            2 -> {
                when (getSceneName()) {
                    "autumn" -> {
                        return "shake_autumn_tree_mega"
                    }
                    "winter" -> {
                        return "shake_winter_tree_mega"
                    }
                }
            }
            3 -> {
                when (getSceneName()) {
                    "autumn" -> {
                        return "shake_autumn_tree_mega2"
                    }
                    "winter" -> {
                        return "shake_winter_tree_mega"
                    }
                }
            }
        }
        return null
    }

    /**
     * While a shake animation is named, a looping walk request becomes "rotation/0" and a
     * non-looping one yields null; any other name goes to the parent.
     */
    override fun resolveWalkAnimation(walkAnim: String, isLoop: Boolean): String? {
        if (shakeAnimations.contains(walkAnim)) {
            if (isLoop) {
                return "rotation/0"
            } else {
                return null
            }
        }
        return super.resolveWalkAnimation(walkAnim, isLoop);
    }

    /**
     * A zero transition time makes the mega shake and eat animations start without blending from
     * the previous animation.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "tree/shake_apple_tree_mega") return 0f;
        if (next == "apple/eat") return 0f;
        return super.getTransitionTime(cur, next);
    }

    companion object

    /**
     * The target handed out through getTreeActor: bound to node 8, exempt from bounds, with a z
     * offset of -1 and direction 1.
     */
    private inner class TreeActor : ArenaTarget() {
        init {
            this.setNodeId(8)
            this.setIgnoreBounds(true)
            this.setZOffset(-1.0f)
            setDirection(1)
        }

        override fun getHost() = this@GrandpaAppleTreeScene
    }

    /**
     * One queued step; index selects grandpa's animation and sound, and for indices below 3 also
     * the tree and apple animations. Its name carries the index, e.g. "action(5)".
     */
    inner class ShakeAction(private val index: Int) : ScriptAction() {
        override val name: String = "action($index)"

        override fun onStart() {
            // Clears the x and z velocity components (data 0 and 2) and keeps y before the
            // animation starts.
            val velocity = getMotion().getVelocity()
            val zero = Vector2(0.0f)
            velocity.getData()[0] = zero.getData()[0]
            velocity.getData()[2] = zero.getData()[1]
            val animation = resolveIdleAnimation(index)
            // Plays once on track 0 with a 0.1 mix; the returned entry may be null, hence the safe
            // calls below.
            val entry = getAnimator().play(0, AnimationRequest(animation, false, mixDuration = 0.1f))
            // On a listener event of type 5 named "snd", plays a per-index sound: kick.ogg for 0,
            // treeshake.ogg for 1, and treeshake2.ogg for 2 and 3. Indices 4 and above get no
            // sound listener.
            when (index) {
                0 -> entry?.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = actorStates.loadSound("kick.ogg")
                        actorStates.playSound(sound)
                    }
                }
                1 -> entry?.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = actorStates.loadSound("treeshake.ogg")
                        actorStates.playSound(sound)
                    }
                }
                2, 3 -> entry?.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = actorStates.loadSound("treeshake2.ogg")
                        actorStates.playSound(sound)
                    }
                }
            }
            // Only the kick and shake actions animate the tree itself
            if (index < 3) {
                val treeAnimation = resolveIdleAnimation2(index)
                // The tree plays once at the global AnimationSpeed time scale, and its own "snd"
                // event plays kick2.ogg.
                val treeEntry = spineObject.setAnimation(0, treeAnimation, false, false)
                treeEntry.setTimeScale(AnimationSpeed.getTimeScale())
                treeEntry.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "snd") {
                        val sound = actorStates.loadSound("kick2.ogg")
                        actorStates.playSound(sound)
                    }
                }
                val appleAnimation = resolveAppleAnimation(index)
                if (appleAnimation != null) {
                    // The overlay is made visible and matched to grandpa's scale before its
                    // animation starts.
                    appleActor.setVisible(true)
                    appleActor.setScale(getActor().getScale())
                    appleActor.setAnimation(0, appleAnimation, false, false)
                }
            }
        }

        override fun onUpdate(dt: Float) {
            val destination = navigation.getNode(8).getPosition()
            val previousX = getActor().getWorldX()
            val destinationX = destination.getData()[0]
            // exp(-2·dt) shrinks the remaining gap to node 8 by the same factor each update,
            // independent of frame rate. For example, dt = 0.5 gives e^-1 ≈ 0.37, so x = 10 with a
            // target of 0 becomes about 3.68. The z target is the node's second coordinate minus
            // 1.
            val decay = (-dt * 2.0f).toDouble()
            getActor().setWorldX(destinationX + (previousX - destinationX) * exp(decay).toFloat())
            val previousZ = getActor().getWorldZ()
            val destinationZ = destination.getData()[1] - 1.0f
            getActor().setWorldZ(destinationZ + (previousZ - destinationZ) * exp(decay).toFloat())
            val motion = getMotion()
            val velocity = motion.getVelocity()
            // Velocity is scaled by 0.7 on every update regardless of dt, so after three updates
            // it is about 0.34 of its starting value.
            motion.setVelocity(Vector3(velocity.getData()[0] * 0.7f, velocity.getData()[1] * 0.7f, velocity.getData()[2] * 0.7f))
            // Done once both the actor and the tree have finished their animations
            finishWhen(dt) {
                val entry = getBodyAnimator().getTrackEntries()[0]
                val current = spineObject.getState().getCurrent(0)
                // A null entry counts as finished; the step stays open while either track 0 entry
                // is still playing.
                if (entry != null && !entry.isComplete() || current != null && !current.isComplete()) {
                    return@finishWhen false
                }
                // Returns the tree to a looping "idle" at the current time scale before reporting
                // the step done.
                spineObject.setAnimation(0, "idle", true, false).setTimeScale(AnimationSpeed.getTimeScale())
                true
            }
            // The overlay follows grandpa each update after the easing above, one unit lower in z.
            appleActor.setWorldX(getActor().getWorldX())
            appleActor.setWorldY(getActor().getWorldY())
            appleActor.setWorldZ(getActor().getWorldZ() - 1.0f)
        }
    }

    /**
     * Plays the index 3 mega shake on grandpa, the tree and the overlay together. ShakeAction
     * drives the tree only for indices below 3, but this action always animates the tree with its
     * index 3 animation.
     */
    inner class ShakeMega2Action : ScriptAction() {
        override val name: String = "shakeMega2"

        override fun onStart() {
            val velocity = getMotion().getVelocity()
            val zero = Vector2(0.0f)
            velocity.getData()[0] = zero.getData()[0]
            velocity.getData()[2] = zero.getData()[1]
            // Always plays treeshake2.ogg on grandpa's "snd" event and kick2.ogg on the tree's.
            val animation = resolveIdleAnimation(3)
            val entry = getAnimator().play(0, AnimationRequest(animation, false, mixDuration = 0.1f))
            entry?.setListener { _, type, _, eventName ->
                if (type == 5 && eventName == "snd") {
                    val sound = actorStates.loadSound("treeshake2.ogg")
                    actorStates.playSound(sound)
                }
            }
            val treeAnimation = resolveIdleAnimation2(3)
            val treeEntry = spineObject.setAnimation(0, treeAnimation, false, false)
            treeEntry.setTimeScale(AnimationSpeed.getTimeScale())
            treeEntry.setListener { _, type, _, eventName ->
                if (type == 5 && eventName == "snd") {
                    val sound = actorStates.loadSound("kick2.ogg")
                    actorStates.playSound(sound)
                }
            }
            val appleAnimation = resolveAppleAnimation(3)
            if (appleAnimation != null) {
                appleActor.setVisible(true)
                appleActor.setScale(getActor().getScale())
                appleActor.setAnimation(0, appleAnimation, false, false)
            }
        }

        /**
         * Kept identical to ShakeAction.onUpdate: the same easing toward node 8, 0.7 damping,
         * completion check and overlay follow.
         */
        override fun onUpdate(dt: Float) {
            val destination = navigation.getNode(8).getPosition()
            val previousX = getActor().getWorldX()
            val destinationX = destination.getData()[0]
            val decay = (-dt * 2.0f).toDouble()
            getActor().setWorldX(destinationX + (previousX - destinationX) * exp(decay).toFloat())
            val previousZ = getActor().getWorldZ()
            val destinationZ = destination.getData()[1] - 1.0f
            getActor().setWorldZ(destinationZ + (previousZ - destinationZ) * exp(decay).toFloat())
            val motion = getMotion()
            val velocity = motion.getVelocity()
            motion.setVelocity(Vector3(velocity.getData()[0] * 0.7f, velocity.getData()[1] * 0.7f, velocity.getData()[2] * 0.7f))
            // Done once both the actor and the tree have finished their animations
            finishWhen(dt) {
                val entry = getBodyAnimator().getTrackEntries()[0]
                val current = spineObject.getState().getCurrent(0)
                if (entry != null && !entry.isComplete() || current != null && !current.isComplete()) {
                    return@finishWhen false
                }
                spineObject.setAnimation(0, "idle", true, false).setTimeScale(AnimationSpeed.getTimeScale())
                true
            }
            appleActor.setWorldX(getActor().getWorldX())
            appleActor.setWorldY(getActor().getWorldY())
            appleActor.setWorldZ(getActor().getWorldZ() - 1.0f)
        }
    }
}
