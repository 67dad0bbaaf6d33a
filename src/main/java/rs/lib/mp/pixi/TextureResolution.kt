package rs.lib.mp.pixi

/**
 * The resolutions textures are drawn at: a resolution is the index of its folder in
 * [AssetFolders.folderNames] (ldpi, mdpi, hdpi, xhdpi), as a texture's folderIndex tells.
 */
object TextureResolution {
    private val scales = floatArrayOf(0.75f, 1f, 1.5f, 2f)

    /**
     * Pixels of the resolution per pixel of mdpi (resolution 1): 2 for xhdpi.
     */
    fun scale(resolution: Int): Float = scales[resolution]

    fun getScale(resolution: Int): Float = scale(resolution)
}
