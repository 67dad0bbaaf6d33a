package e1

import rs.core.event.EventListener

/**
 * A listener that needs no value.
 */
fun interface Callback : EventListener<Any?>
