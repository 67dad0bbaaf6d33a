package butterfly

import rs.core.task.Task

/**
 * Loads the skeleton of the butterflies of [kind] for [layer], so those made later load from the
 * cache.
 */
class ButterflySpawner(val layer: ButterflyLayer, val kind: Butterfly.Kind) {
    /**
     * The kinds of butterfly, as [Butterfly.Kind] names them.
     */
    object Kind {
        val BUTTERFLY = Butterfly.Kind.BUTTERFLY
    }

    private var butterfly: Butterfly? = null

    /**
     * The load of the skeleton; [onLoaded] runs once it loaded. Null when it is loaded already
     * ([onLoaded] has run then).
     */
    fun createLoadTask(onLoaded: () -> Unit): Task? {
        val b = butterfly ?: Butterfly(layer, kind).also { butterfly = it }
        return b.loadAsync { onLoaded() }
    }

    fun dispose() {
        val b = butterfly ?: return
        butterfly = null
        if (!b.isDisposed) b.dispose()
    }
}
