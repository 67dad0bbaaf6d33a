package widget

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.pixi.TextureRegion

/**
 * A flag on its pole: the flag's picture from [texture], [setSize] pixels big, waving in the wind
 * of [setWindSpeed] (m/s).
 */
class FlagView(val texture: Texture) : DisplayObjectContainer() {
    private val image = TextureImage(TextureRegion(texture))
    private var windSpeed = 0f

    init {
        addChild(image)
    }

    fun setSize(width: Int, height: Int) {
        image.width = width.toFloat()
        image.height = height.toFloat()
    }

    fun setWindSpeed(value: Float) {
        windSpeed = value
    }

    fun getWindSpeed(): Float = windSpeed
}
