// Stands in for the native Spine runtime's atlas page texture (the GL texture the native side
// uploads for a skeleton's atlas). Nothing is uploaded; it only tells whether the page is there.
package rs.lib.mp.spine

/**
 * The atlas page a loaded skeleton draws from, named by its path; valid until disposed.
 */
class SpineAtlasTexture(val path: String) {
    var isDisposed = false
        private set

    val isValid: Boolean get() = !isDisposed

    fun dispose() {
        isDisposed = true
    }
}
