package sky

/**
 * Where the sky of a landscape view ends: the horizon, in picture pixels from the top.
 */
class SkyInfo(val horizonLevel: Int) {
    private var layerValue: layer.LandscapeLayer? = null

    /**
     * The sky-side layers of the view, set by the view.
     */
    fun setLayer(value: layer.LandscapeLayer) {
        layerValue = value
    }

    fun layer(): layer.LandscapeLayer = checkNotNull(layerValue) { "SkyInfo has no layer" }
}
