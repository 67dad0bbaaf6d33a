/*
 * Keeps the holiday scene's gifts in insertion order and ties them to the landscape task's
 * lifecycle. Detaching takes each gift off its parent but keeps it in the list, so attaching adds
 * it to the container again. Disposing disposes every gift and empties the list. findFreeGift
 * pairs an actor name with a gift through typeByActor.
 */
package app.village.moroz

import app.actions.ArenaActor
import app.landscape.tasks.AbstractLandscapeTask

/**
 * Gifts layer
 */
class GiftContainer : AbstractLandscapeTask() {
    override fun doDetach() {
        for (g in gifts) {
            g.removeFromParent()
        }
    }

    private val gifts = ArrayList<Gift>()

    /**
     * Whether holiday visits run at full rate; when off they come twice as often.
     */
    var isFullQuality = true

    override fun doDispose() {
        disposeGifts()
    }

    fun addGift(g: Gift) {
        gifts.add(g)
    }

    fun disposeGifts() {
        for (g in gifts) {
            g.dispose()
        }
        gifts.clear()
    }

    /**
     * Example: "dog" maps to 1, so the first listed gift of type 1 that is in WAITING_FOR_UNWRAP
     * is returned. A name missing from the map gives null.
     */
    fun findFreeGift(s: String): Gift? {
        val type = typeByActor[s]

        for (g in gifts) {
            if (!g.isWaitingForUnwrap()) continue

            val gt = g.getType()
            if (type != null && gt == type) {
                if (gt == 5 || gt == 4 || gt == 0 || gt == 1 || gt == 3) {
                    return g
                }
            }
        }
        return null
    }

    /**
     * Waiting gifts count as falling too, not only DROPPING ones.
     */
    fun hasFallingGift(): Boolean {
        for (g in gifts) {
            if (g.state === Gift.GiftState.DROPPING || g.state === Gift.GiftState.WAITING_FOR_UNWRAP) {
                return true
            }
        }
        return false
    }

    fun containsGift(g: Gift): Boolean = gifts.contains(g)

    fun add(g: Gift) = addGift(g)

    /**
     * Drops and disposes every gift, as [disposeGifts].
     */
    fun clear() = disposeGifts()

    fun contains(g: Gift): Boolean = containsGift(g)

    fun hasGifts(): Boolean = gifts.isNotEmpty()

    /**
     * Returns the backing list itself, so any change made through it changes the container.
     */
    fun getGifts(): MutableList<Gift> = gifts

    fun removeGift(g: Gift) {
        gifts.remove(g)
    }

    /**
     * Returns -1 when the actor's name is not a key of typeByActor.
     */
    fun getGiftType(actor: ArenaActor): Int = typeByActor[actor.name] ?: -1

    fun typeFor(actor: ArenaActor): Int = getGiftType(actor)

    override fun doAttach() {
        for (g in gifts) {
            getContainer().addChild(g)
        }
    }

    companion object {
        private val typeByActor: Map<String, Int> = mapOf(
            "grandma" to 4,
            "grandpa" to 5,
            "dog" to 1,
            "cat" to 0,
            "cow" to 3
        )
    }
}
