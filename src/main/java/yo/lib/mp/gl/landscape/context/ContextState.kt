package yo.lib.mp.gl.landscape.context

import color.setColorTransformTint
import context.LandscapeContext
import kotlin.math.roundToInt

/**
 * What a landscape context currently shows, read live from it: whether its landscape is ready
 * ([isActive]) and the colour of its light ([color], grey as bright as the daylight).
 */
class ContextState(private val context: LandscapeContext) {
    val isActive: Boolean
        get() = context.landscapeReady

    val color: Int
        get() {
            val c = (context.light.brightness.coerceIn(0f, 1f) * 255f).roundToInt()
            return (c shl 16) or (c shl 8) or c
        }
}

/**
 * The part of the light colour an object takes on at the far depth (ratio 1): the haze of the air.
 */
private const val FAR_HAZE = 0.3f

/**
 * Lights [transform] by the context's light. [ratio] is how far into the distance the object
 * stands (0 near, 1 far): the default light fades the object toward the light colour with it, as
 * air does. A named light ("light", "ground") lights the object without the haze.
 */
fun applyLight(ctx: LandscapeContext, transform: FloatArray, ratio: Float, name: String? = null) {
    val color = ctx.state.color
    setColorTransformTint(transform, color)
    if (name != null) return
    val haze = ratio.coerceIn(0f, 1f) * FAR_HAZE
    for (i in 0 until 3) {
        transform[i] *= 1f - haze
        transform[i + 4] = ((color shr (16 - 8 * i)) and 255) / 255f * haze
    }
}
