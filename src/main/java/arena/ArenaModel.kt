package arena

/**
 * The features a scene shows, read from its landscape context's options.
 */
class ArenaModel(private val scene: ArenaScene) {
    /**
     * The scene's live weather extension.
     */
    val weatherFeature = Feature(WEATHER_FEATURE)

    inner class Feature(val id: Int) {
        val isEnabled: Boolean
            get() = scene.landscape.context.options.features.isEnabled(id)
    }

    companion object {
        /**
         * The number of the weather feature in the context's feature set.
         */
        const val WEATHER_FEATURE = 5
    }
}
