package host

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape id as the card and the organizer pass it: trimmed, old native ids turned into new.
 */
class LandscapeId private constructor(private val value: String) {
    fun getValue(): String = value

    override fun toString(): String = value

    companion object {
        fun parse(text: String): LandscapeId = LandscapeId(LandscapeInfo.normalizeId(text))
    }
}
