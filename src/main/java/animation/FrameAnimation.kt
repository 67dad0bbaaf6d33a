package animation

import app.actions.ArenaActor
import app.tasks.ScriptAction
import geom.Vector3
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Flies the script's actor along a unit velocity at [SPEED] world units a second, scaled by
 * [scale], showing frame animations picked by [getCurrentFrame] one after another. When the
 * actor has gone far off the viewport the whole script is finished.
 */
abstract class FrameAnimation(private val scale: Float) : ScriptAction() {
    private var velocity = Vector3(1f, 0f, 0f)
    private val clip = FrameClip()

    protected val actor: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    fun setVelocity(value: Vector3) {
        velocity = value
    }

    fun getClip(): FrameClip = clip

    /**
     * The name of the animation to show next.
     */
    abstract fun getCurrentFrame(): String

    /**
     * Moves the shown animation to a random frame.
     */
    open fun randomizeFrame() {}

    override fun doStart() {
        actor.scale = scale
        showNextFrame()
        randomizeFrame()
    }

    override fun doTick(f: Float) {
        val a = actor
        a.worldX += velocity.x * SPEED * f
        a.worldY += velocity.y * SPEED * f
        a.worldZ += velocity.z * SPEED * f
        val entry = clip.entry
        if (entry == null || entry.isComplete()) showNextFrame()
        if (a.isFarOffViewport()) {
            finish()
            script.finish()
        }
    }

    private fun showNextFrame() {
        val a = actor
        val name = getCurrentFrame()
        clip.entry = if (a.isLoaded() && a.spineObject.state.hasAnimation(name)) a.playAnimation(0, name) else null
    }

    /**
     * The animation being shown, by frames.
     */
    class FrameClip {
        var entry: SpineTrackEntry? = null

        /**
         * The frames of the shown animation; 1 when none is shown.
         */
        fun getFrameCount(): Int = maxOf(1, entry?.frameCount ?: 1)

        fun setFrame(frame: Int) {
            entry?.setFrame(frame)
        }
    }

    companion object {
        const val SPEED = 150f
    }
}
