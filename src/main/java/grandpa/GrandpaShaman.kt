/*
 * A GrandpaActor2 script in which the actor, on start, goes to spot 50, either placed there
 * directly or walking, then plays start, idle and dance animations. The dance's "snd" cue plays a
 * sound. onInitialize builds a hidden "buben" ArenaActor that is added to the runtime container
 * once its async load finishes. The sound is created and loaded in onStart and disposed in
 * dispose, so dispose relies on onStart having run first.
 */
package grandpa

import app.actions.ActorEvents.Event
import app.actions.ActorEvents.Listener
import app.actions.ArenaActor
import app.actions.FinishAction
import app.tasks.AnimationTask
import rs.core.MpLogger
import geom.Vec2
import behavior.DelayTask
import behavior.ExitTask
import behavior.MoveTask
import sound.Sound as SoundClip

class GrandpaShaman : GrandpaActor2("grandpa_shaman"), Listener {
    private lateinit var sound: SoundClip
    /**
     * Names for which resolveWalkAnim returns "rotation/0" when walking back and null otherwise.
     */
    private val idleAnimations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override fun isAvailableNow(): Boolean {
        // Available only while no precipitation is active and the scene is not "winter".
        return !environment.weather.precipitation.isActive() && sceneName != "winter"
    }

    /**
     * Queue order: finish animation, a callback that shows item 2, a two-unit delay, exit, idle,
     * then finish.
     */
    override fun setupScripts() {
        addAction(AnimationTask("schaman/finish"))
        queueCallback { showBubble(2) }
        addAction(DelayTask(2))
        addAction(ExitTask())
        addAction(createIdleTask())
        addAction(FinishAction())
    }

    override fun onInitialize() {
        super.onInitialize()
        actor.let { arenaActor ->
            val v = ArenaActor(arenaActor)
            v.isVisible = false
            v.name = "buben"
            v.setSkeletonPath("grandpa")
            v.setAtlasPath("grandpa")
            v.loadSkeletons(arrayOf("buben.skel"))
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

    fun handleEvent(event: Event) {
    }

    override fun onEvent(event: Any?) {
        // A non-null value that is not an Event throws ClassCastException here.
        handleEvent(event as Event)
    }

    override fun dispose() {
        animationController.unregister(this)
        human.removeCarryItemByName("buben")
        // sound is lateinit, so calling dispose before onStart throws.
        sound.dispose()
    }

    override fun onStart() {
        val player = actorRuntime.sounds
        sound = player.getSound("village/shaman.ogg")
        sound.load()

        setDirection2(2)
        showBubble(1)
        val p = Vec2(navigation.findSpot(50).point())
        // Flag 1 places the actor at the spot at once; otherwise it walks there.
        if (hasFlag(1)) {
            setWorldPos(p)
        } else {
            prepareWalk()
            addAction(MoveTask(p))
        }

        // When MpLogger.rd is set, the start and idle animations and the dance's start offset are
        // skipped.
        if (!MpLogger.rd) {
            addAction(AnimationTask("schaman/start"))
            addAction(AnimationTask("schaman/idle"))
        }
        val dance = AnimationTask("schaman/dance")
        // start the dance two seconds in
        if (!MpLogger.rd) dance.setOnTrackStart { track -> track.trackTime = 60 / 30f }
        dance.setOnCue { name ->
            if (name == "snd") soundPlayer.playSound(sound)
        }

        addAction(dance)

        // An extra idle follows the dance only when the timeline is already done at start.
        if (timeline.isDone()) {
            addAction(AnimationTask("schaman/idle"))
        }
    }

    override fun resolveWalkAnim(walkAnim: String, back: Boolean): String? {
        if (idleAnimations.contains(walkAnim)) {
            return if (back) "rotation/0" else null
        } else {
            return super.resolveWalkAnim(walkAnim, back)
        }
    }

    private fun showBubble(d: Int) {
        // The carried item is cleared before "buben" is added again.
        human.clearCarryItem()
        human.addCarryItemWithDefaults(d, 1, "buben", null, 0f, 1f, bubbleOffset)
    }

    companion object {
        private val bubbleOffset = Vec2(0f, -25f)
    }
}
