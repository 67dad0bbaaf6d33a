package landscape

import context.LandscapeContext
import yo.lib.mp.gl.landscape.context.applyLight

/**
 * The depth, in world units, that counts as far for [updateColorTransform].
 */
private const val FAR_DISTANCE = 2000f

/**
 * Writes into [transform] the context's light for an object standing [distance] world units deep.
 * A named light ("light", "snow") lights the object without the haze of the air.
 */
fun LandscapeContext.updateColorTransform(transform: FloatArray, distance: Float, name: String? = null) {
    applyLight(this, transform, distance / FAR_DISTANCE, name)
}
