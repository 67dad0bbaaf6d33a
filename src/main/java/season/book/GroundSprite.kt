package season.book

/**
 * The ground from [near] to [far]: a seasonal sprite lit for its middle depth, or for its near edge
 * when [flat].
 */
class GroundSprite(name: String, private val near: Float, private val far: Float) : SeasonalSprite(name, near) {
    @JvmField
    var flat = false

    override fun getWorldTransform(): Float {
        val farDistance = getFarDistance()
        if (farDistance.isNaN() || farDistance == 0f) return 0f
        val depth = if (flat) near else (near + far) / 2f
        return (depth / farDistance).coerceIn(0f, 1f)
    }
}
