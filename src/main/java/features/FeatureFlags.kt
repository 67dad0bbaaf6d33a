package features

/**
 * Whether the features that reach the stores (billing) are on; tests and restricted runs can
 * switch them off.
 */
object FeatureFlags {
    @JvmField
    var enabled = true

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
