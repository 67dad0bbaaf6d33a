/*
 * Keeps a landscape change listener registered only while the task is active, and forwards every
 * change event to the subclass hook onLandscapeEvent.
 */
package app.landscape.tasks

import ui.ActivatableObject
import context.LandscapeContext
import rs.core.event.Event
import rs.core.event.EventListener

abstract class AbstractLandscapeContextTask(protected val landscapeContext: LandscapeContext) : ActivatableObject() {

    val landscapeInfo
        get() = landscapeContext.info

    private val eventListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onLandscapeEvent(value)
        }
    }

    override fun setActive(value: Boolean) {
        // Repeating the current state does nothing, so setActive never adds the same listener
        // twice or removes one that was never added.
        if (super.isActive() == value) return
        super.setActive(value)
        if (value) {
            landscapeContext.onChange.addListener(eventListener)
        } else {
            landscapeContext.onChange.removeListener(eventListener)
        }
    }

    override fun isActive(): Boolean {
        return super.isActive()
    }

    protected abstract fun onLandscapeEvent(value: Event)

}
