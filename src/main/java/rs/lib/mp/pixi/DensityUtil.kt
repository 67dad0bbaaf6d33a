package rs.lib.mp.pixi

object DensityUtil {
    /**
     * The scale of a screen of the dpi against a 160 dpi one.
     */
    fun getScale(dpi: Int): Float = dpi / 160f
}
