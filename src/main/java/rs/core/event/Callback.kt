package rs.core.event

/**
 * A listener that needs no value.
 */
fun interface Callback : EventListener<Any?>
