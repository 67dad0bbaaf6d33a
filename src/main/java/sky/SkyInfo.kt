package sky

/**
 * Where the sky of a landscape view ends: the horizon, in picture pixels from the top.
 */
class SkyInfo(val horizonLevel: Int)
