package village.arena

import java.util.WeakHashMap

/**
 * The milk bowl by the house: whether grandma put it out ([isOpen]) and whether milk is left.
 */
class ArenaState {
    private var open = false
    private var milk = 0f

    fun isOpen(): Boolean = open

    fun isEmpty(): Boolean = milk <= 0f

    fun isFull(): Boolean = milk >= 1f

    /**
     * Whether the bowl stands out by the house (with or without milk).
     */
    fun hasItem(): Boolean = open

    /**
     * Out and holding milk, so a cat can drink.
     */
    fun isReady(): Boolean = open && !isEmpty()

    /**
     * The bowl is put out full.
     */
    fun open() {
        open = true
        milk = 1f
    }

    /**
     * The bowl is taken in, and filled again inside.
     */
    fun close() {
        open = false
        milk = 1f
    }

    /**
     * A cat drinks [amount] of the milk.
     */
    fun drink(amount: Float) {
        milk = (milk - amount).coerceAtLeast(0f)
    }

    companion object {
        /**
         * The x offset of the bowl from its node, where a cat stands to drink.
         */
        const val bowlOffsetX = 30f

        private val states = WeakHashMap<Any, ArenaState>()

        fun of(arena: Any): ArenaState = states.getOrPut(arena) { ArenaState() }
    }
}
