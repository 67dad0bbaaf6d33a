package village.common

/**
 * Whether the cat is on its way to join grandma's knitting.
 */
object GrandmaKnitFlags {
    var catWantsKnit = false
        private set

    fun setCatWantsKnit(value: Boolean) {
        catWantsKnit = value
    }
}
