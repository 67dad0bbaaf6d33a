package asset

/**
 * A file of a scene, at [path] under the scene's base URL ([url]); freed by [dispose].
 */
class AssetHandle(val path: String, private val baseUrl: () -> String?) {
    var isDisposed = false
        private set

    /**
     * The file's URL, "assets://landscape/village/a.png" for "a.png" of the village; the bare path
     * while the base is unknown.
     */
    val url: String
        get() = baseUrl()?.let { "$it/$path" } ?: path

    fun dispose() {
        isDisposed = true
    }

    override fun toString(): String = "AssetHandle($path)"
}
