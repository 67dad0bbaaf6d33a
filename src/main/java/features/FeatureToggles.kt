package features

/**
 * Switches for device features. [isEnabled] tells whether the app may use the device's location;
 * when off, the geo location monitor stops watching it.
 */
object FeatureToggles {
    @JvmField
    var enabled = true

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
