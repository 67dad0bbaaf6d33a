package context

/**
 * What changed in a landscape context: the same class as the engine's delta.
 */
typealias LandscapeContextDelta = yo.lib.mp.gl.landscape.context.LandscapeContextDelta
