package features

/**
 * Whether landscape cards show comments.
 */
object CommentsFeature {
    @JvmField
    var enabled = true

    fun isEnabled(): Boolean = enabled
}
