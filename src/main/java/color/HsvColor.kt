package color

/**
 * A colour as hue (degrees, 0..360), saturation and brightness (0..1); see [ColorUtils.toHsv] and
 * [ColorUtils.toRgb].
 */
class HsvColor(
    var hue: Float = 0f,
    var saturation: Float = 0f,
    var brightness: Float = 0f,
)
