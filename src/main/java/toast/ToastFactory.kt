package toast

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Makes toasts shown in a layer.
 */
object ToastFactory {
    fun create(layer: DisplayObjectContainer): Toast = Toast(layer)
}
