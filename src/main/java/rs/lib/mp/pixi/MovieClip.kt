package rs.lib.mp.pixi

/**
 * An image that shows one of its frames at a time.
 */
open class MovieClip(val frames: Array<TextureRegion>) : TextureImage(frames.firstOrNull()) {
    var currentFrame = 0
        private set

    fun setFrame(index: Int) {
        currentFrame = index
        setRegion(frames[index])
    }
}
