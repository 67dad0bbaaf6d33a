package textureconfig

/**
 * How an atlas's frames are laid out: frameMinSize is the margin above every frame.
 */
class TextureConfig(private val minSize: Int = 0) {
    fun frameMinSize(): Int = minSize
}
