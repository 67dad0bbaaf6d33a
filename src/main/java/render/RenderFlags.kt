package render

/**
 * Switches of the landscape rendering: [enabled] turns on the landscape's effects (read by
 * context.LandscapeEffects.refresh).
 */
object RenderFlags {
    @JvmField
    var enabled = false
}
