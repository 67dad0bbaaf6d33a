package app.town

import app.actor.ArmatureBody
import app.actor.WalkingActor
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent

/**
 * A walking actor of the town drawn by its [armatureBody]: the landscape's renderer ticks it while
 * it is in the display tree, and a tap on it (a pointer's release) goes to [doTap].
 */
open class TownActor(val context: ActorContext) : WalkingActor(context.vectorScale) {
    lateinit var armatureBody: ArmatureBody

    /**
     * The names the actor is known by in the town.
     */
    var names: Array<String> = emptyArray()

    /**
     * Set when the picture changed since it was last drawn.
     */
    var isDirty = false
        private set

    private val tickListener: (Any?) -> Unit = { _ ->
        isDirty = false
        tick(context.landscape.context.renderer.ticker.deltaMs.coerceIn(0L, 1000L))
    }

    init {
        isInteractive = true
    }

    fun getController(): ArmatureBody = armatureBody

    fun markDirty() {
        isDirty = true
    }

    override fun doAdded() {
        super.doAdded()
        context.landscape.context.renderer.ticker.onTick.add(tickListener)
    }

    override fun doRemoved() {
        super.doRemoved()
        context.landscape.context.renderer.ticker.onTick.remove(tickListener)
    }

    override fun doMotion(e: MotionEvent) {
        if (e.isUp()) {
            doTap(e)
            e.consumed = true
        }
    }

    protected open fun doTap(e: InteractionEvent) {}
}
