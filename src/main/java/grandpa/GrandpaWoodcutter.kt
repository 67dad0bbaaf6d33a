/*
 * A GrandpaActor2 script that chops wood and then carries firewood away. onStart queues a start
 * animation and 8 to 14 random chop tasks with sounds, with optional idle and sweat tasks between
 * them. It then queues the finish animation, a CollectAction, a step, a delay, a move, exit, idle
 * and finish. A hidden "firewood" ArenaActor is loaded at initialize, and a lazily built
 * TrackConfig ties the actor to node 35. dispose unregisters the actor, removes the firewood item
 * and resets the pseudo-Z that CollectAction set.
 */
package grandpa

import app.actions.ActorEvents.Event
import app.actions.ActorEvents.Listener
import app.actions.ArenaActor
import app.actions.ArenaTarget
import app.actions.ScriptArenaActor
import app.actions.TrackController
import app.tasks.AnimationTask
import app.tasks.TaskBase
import app.tasks.TrackedAnimationTask
import game.skate.WalkAnimations
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData
import geom.Vec2
import behavior.DelayTask
import behavior.ExitTask
import behavior.FinishTask
import behavior.MoveTask
import scene.AvatarActor
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaWoodcutter : GrandpaActor2("grandpa_woodcutter"), Listener {
    override fun setupScripts() {
    }

    fun handleEvent(event: Event) {
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as Event)
    }
    private fun createFirewoodClip() {
        actor.let { arenaActor ->
            val v = ArenaActor(arenaActor)
            v.isVisible = false
            v.name = "firewood"
            v.setSkeletonPath("grandpa")
            v.setAtlasPath("grandpa")
            v.loadSkeletons(arrayOf("firewood.skel"))
            v.setAnimationName("animation")
            v.scale = 1f
            // Added to the container only if the runtime is still attached when loading completes.
            v.loadAsyncInternal { r ->
                if (!actorRuntime.detached) {
                    actorRuntime.container.addChild(v)
                }
            }
        }
    }

    private fun createTrack(): TrackConfig = TrackConfig()
    /**
     * Lazy, so the inner TrackConfig is built on the first getTrack call rather than during
     * construction.
     */
    private val lazyTrack: ArenaTarget by lazy { createTrack() }
    override fun getTrack(): ArenaTarget = lazyTrack

    override fun onInitialize() {
        super.onInitialize()
        createFirewoodClip()
    }

    override fun dispose() {
        animationController.unregister(this)
        human.removeCarryItemByName("firewood")
        // NaN undoes the pseudo-Z that playCollect set.
        grandpa.setPseudoZ(Float.NaN)
    }

    override fun onStart() {
        addAction(AnimationTask("woodcutter/choop_wood_start"))

        // The upper bound is exclusive, giving 8 to 14 chop tasks.
        val n = Random.nextInt(8, 15)
        for (i in 0 until n) {
            // k runs from 0 to 4: 0 and 1 pick the two fail variants (1/5 each), and 2 to 4 pick a
            // normal chop (3/5).
            val k = Random.nextInt(0, 5)
            when (k) {
                0 -> {
                    val track = TrackedAnimationTask("woodcutter/choop_wood_fail")
                    track.setSoundEffect(actor.findSound("chop_fail.ogg"))
                    addAction(track)
                }
                1 -> {
                    val track = TrackedAnimationTask("woodcutter/choop_wood_fail_2")
                    track.setSoundEffect(actor.findSound("chop_fail.ogg"))
                    addAction(track)
                }
                else -> {
                    val track = TrackedAnimationTask("woodcutter/choop_wood")
                    track.setSoundEffect(actor.findSound("chop.ogg"))
                    addAction(track)
                    // After a normal chop, an idle is added when the sprite state is 1, or when it
                    // is 2 and less than 0.33 has elapsed.
                    if (grandpaSprite.state() == 1 || (grandpaSprite.state() == 2 && timeline.elapsed() < 0.33f)) {
                        addAction(TrackedAnimationTask("woodcutter/choop_wood_idle"))
                    }
                }
            }
            // Example: progress 0 gives 0.5, progress 0.75 gives 0.25, progress 1 gives 0. A
            // progress above 1 makes sqrt return NaN, the comparison fails and no sweat task is
            // added.
            val delay = 0.5f * sqrt(1f - grandpaSprite.progress())
            if (timeline.elapsed() < delay) {
                addAction(AnimationTask("woodcutter/choop_sweat"))
            }
        }

        addAction(AnimationTask("woodcutter/choop_wood_finish"))
        addAction(CollectAction())
        addAction(WalkAnimations.StepTask(2))
        addAction(DelayTask(2))
        addAction(MoveTask(2))
        addAction(ExitTask())
        addAction(createIdleTask())
        addAction(FinishTask())
    }

    override fun resolveWalkAnim(walkAnim: String, back: Boolean): String? {
        // Both the finish and the collect animation resolve to "rotation/0"; all other names go to
        // the parent.
        return if (walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") {
            "rotation/0"
        } else {
            super.resolveWalkAnim(walkAnim, back)
        }

    }

    /**
     * Collect step: plays the collect animation on track 0 and shows the firewood as a carried
     * item.
     */
    inner class CollectAction : TaskBase() {
        override val animationName = "collect"

        private fun showFirewood() {
            human.addCarryItemWithDefaults(1, 3, "firewood", null, 0f, 1f, Vec2(0f), Vec2(-10f, -91f), 0.5f)
        }

        override fun playCollect() {
            spineTrack.playTrack(0, "woodcutter/choop_wood_collect", false)
            // Pseudo-Z becomes the y of spot 35 (index 1) plus 1; dispose resets it to NaN.
            grandpa.setPseudoZ(navigation.findSpot(35).point().toArray()[1] + 1)
        }

        override fun update(dt: Float) {
            // Each update passes dt to scheduleAt with 0, with showFirewood as the action.
            scheduleAt(0, dt) {
                showFirewood()
            }
        }
    }

    companion object {
    }

    /**
     * Target pinned to node 35 with z offset -1 and direction 1, ignoring bounds; its default node
     * is the enclosing woodcutter.
     */
    private inner class TrackConfig : ArenaTarget() {
        init {
            setNodeId(35)
            setZOffset(-1f)
            setDirection(1)
            setIgnoreBounds(true)
        }

        override fun createDefaultNode(): AvatarActor = this@GrandpaWoodcutter
    }

    /**
     * Forwards playAnimation unchanged to TrackController.
     */
    inner class AnimationTrack(script: ScriptArenaActor) : TrackController(script) {
        override fun playAnimation(trackIndex: Int, data: AnimationData): SpineTrackEntry {
            return super.playAnimation(trackIndex, data)
        }
    }
    /**
     * The track playCollect uses for the non-looping collect animation on track 0.
     */
    override val spineTrack: AnimationTrack = AnimationTrack(this)
}
