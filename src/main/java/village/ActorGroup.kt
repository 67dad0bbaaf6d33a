package village

import arena.ArenaLayer
import rs.lib.mp.pixi.DisplayObject

/**
 * The layer of the village's extra actors ([addChild]), and work for them put off to the next
 * tick ([post]); [flushPending] runs that work now.
 */
class ActorGroup : ArenaLayer("actorGroup") {
    private val pending = ArrayList<() -> Unit>()

    val isPending: Boolean
        get() = pending.isNotEmpty()

    fun addChild(actor: DisplayObject) {
        getContainer().addChild(actor)
    }

    fun post(action: () -> Unit) {
        pending.add(action)
    }

    fun flushPending() {
        if (pending.isNotEmpty()) {
            val actions = pending.toList()
            pending.clear()
            for (action in actions) action()
        }
    }

    override fun doTick() {
        flushPending()
    }

    override fun doDispose() {
        pending.clear()
        super.doDispose()
    }
}
