package animation

/**
 * Moves one float property from its value at the start to [setTargetValue]'s value, easing out.
 */
class PropertyTween(private val getter: () -> Float, private val setter: (Float) -> Unit) : Animation() {
    private var from = 0f
    private var target = 0f

    fun setTargetValue(value: Float) {
        target = value
    }

    fun getTargetValue(): Float = target

    override fun onStart() {
        from = getter()
    }

    override fun onUpdate(fraction: Float) {
        val eased = 1f - (1f - fraction) * (1f - fraction)
        setter(from + (target - from) * eased)
    }
}
