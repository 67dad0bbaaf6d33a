package assets

import rs.lib.mp.pixi.Stage

/**
 * Assets a stage loaded and holds until it is disposed.
 */
class AssetManager(val stage: Stage) {
    private val assets = ArrayList<AutoCloseable>()

    fun add(asset: AutoCloseable) {
        assets.add(asset)
    }

    fun dispose() {
        for (a in assets) a.close()
        assets.clear()
    }
}
