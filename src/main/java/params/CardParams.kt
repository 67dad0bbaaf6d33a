package params

/**
 * What the card is opened with: the landscape id ("item"), the location ("locationId") and any
 * other values the opener passes, which come back with the result.
 */
class CardParams(private val map: Map<String, Any?>) {
    val landscapeId: String
        get() = checkNotNull(map["item"] as String?) { "No landscape id" }

    val locationId: String?
        get() = map["locationId"] as String?

    fun toMap(): Map<String, Any?> = map

    /**
     * A copy with [values] put over these.
     */
    fun with(vararg values: Pair<String, Any?>): CardParams = CardParams(map + values)
}
