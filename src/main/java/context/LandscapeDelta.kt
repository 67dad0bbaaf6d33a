package context

import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.context.applyLight as applyContextLight

/**
 * What changed in a landscape context, as landscape parts name it.
 */
typealias LandscapeDelta = LandscapeContextDelta

/**
 * Lights [transform] by the context's light for the depth [ratio] (0 near, 1 far); a named frame
 * ("snow", "ground"...) is lit by that light, without the haze of the air.
 */
fun LandscapeContext.fillColorTransform(transform: FloatArray, ratio: Float, frame: String?) {
    applyContextLight(this, transform, ratio, frame)
}
