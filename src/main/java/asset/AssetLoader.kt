package asset

/**
 * Hands out one [AssetHandle] per path, under the base URL [baseUrl] gives. While disabled
 * ([setEnabled] false) it hands out handles that are not kept.
 */
class AssetLoader(private val baseUrl: () -> String?) {
    private val handles = HashMap<String, AssetHandle>()

    var isEnabled = true
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    fun load(path: String): AssetHandle {
        if (!isEnabled) return AssetHandle(path, baseUrl)
        return handles.getOrPut(path) { AssetHandle(path, baseUrl) }
    }

    fun dispose() {
        for (handle in handles.values) handle.dispose()
        handles.clear()
    }
}
