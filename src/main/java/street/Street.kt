package street

/**
 * A street: a band from [x1] to [x2] along the town, between the depths [z1] and [z2].
 */
open class Street(val x1: Float, val x2: Float, val z1: Float, val z2: Float = z1) : StreetPart() {
    /**
     * The depth people walk at: the middle of the band.
     */
    fun getZ(): Float = (z1 + z2) / 2

    /**
     * The street's ground level, the depth people stand at.
     */
    val level: Float
        get() = getZ()

    /**
     * Whether the depth [z] falls within the band.
     */
    fun hasZ(z: Float): Boolean = z >= minOf(z1, z2) && z <= maxOf(z1, z2)
}
