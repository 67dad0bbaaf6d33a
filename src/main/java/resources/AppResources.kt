package resources

import rs.lib.mp.pixi.TextureAtlas

/**
 * The resources the HUD shares: the UI atlas, set when a screen is built over its loaded stage.
 */
class AppResources private constructor() {
    private var uiAtlas: TextureAtlas? = null

    fun setUiAtlas(value: TextureAtlas) {
        uiAtlas = value
    }

    /**
     * Throws until a screen has set the atlas.
     */
    fun getUiAtlas(): TextureAtlas = checkNotNull(uiAtlas) { "UI atlas not loaded" }

    companion object {
        private val instance = AppResources()

        @JvmStatic
        fun getInstance(): AppResources = instance
    }
}
