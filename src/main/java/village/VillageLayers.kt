package village

/**
 * The depth bands of the village street that actors ride and drop things on, from the far
 * backyard to the strip just in front of the road.
 */
object VillageLayers {
    enum class Layer(val z: Float) {
        BACKYARD(900f),
        ROAD(600f),
        ABOVE_ROAD(550f)
    }

    /**
     * A layer's depth data.
     */
    class LayerInfo(private val z: Float) {
        fun getZ(): Float = z
    }

    private val infos: Map<Layer, LayerInfo> = Layer.values().associateWith { LayerInfo(it.z) }

    /**
     * The depth data of [layer].
     */
    fun get(layer: Layer): LayerInfo = infos.getValue(layer)
}
