package rs.lib.mp.pixi

import device.DeviceInfo

/**
 * The scales texture atlases are drawn in, and the one that fits the screen.
 */
object AtlasConfig {
    val SCALES = floatArrayOf(1f, 1.5f, 2f, 3f)

    /**
     * The smallest atlas scale not below the screen's density scale, or the largest there is.
     */
    fun scale(): Float = scaleFor(DensityUtil.getScale(DeviceInfo.getDpi()))

    fun scaleFor(densityScale: Float): Float = SCALES.firstOrNull { it >= densityScale } ?: SCALES.last()
}
