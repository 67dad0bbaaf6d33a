package rs.core.event

/**
 * A typed notice carried by a [Signal]. Listeners may set [consumed] to tell the sender the event was
 * handled.
 */
open class Event(@JvmField var type: String? = null) {
    @JvmField
    var consumed = false

    @JvmField
    var target: Any? = null

    fun getType(): String? = type

    /**
     * What the event carries, or null for a plain event.
     */
    open val payload: Any?
        get() = null

    companion object {
        fun defaultType(): String = "event"
    }
}

object EventType {
    fun change(): String = "change"
}

/**
 * An event that carries one object.
 */
open class ObjectEvent(type: String?, @JvmField val item: Any?) : Event(type) {
    override val payload: Any?
        get() = item
}

/**
 * The base of the events that carry data about a change; a listener that takes any of them takes
 * this type.
 */
open class EventData(type: String?) : Event(type)

/**
 * Tells that something changed; its type is "change".
 */
open class ChangeEvent : EventData(EventType.change())

/**
 * An event that carries one value.
 */
open class ValueEvent(type: String?, @JvmField val value: Any?) : EventData(type) {
    override val payload: Any?
        get() = value
}

/**
 * An event that carries a payload.
 */
open class DataEvent(type: String?, @JvmField val data: Any?) : Event(type) {
    override val payload: Any?
        get() = data
}

/**
 * An event that carries what changed.
 */
open class DeltaEvent(type: String?, @JvmField val delta: Any?) : ValueEvent(type, delta) {
    constructor(delta: Any?) : this(EventType.change(), delta)
}
