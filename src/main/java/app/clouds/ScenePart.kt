package app.clouds

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureImage

/**
 * One cloud of the sky: its [image] drifting at its parallax [speed] (negative to the left), and
 * the [CloudSprite] shown over it for a while, if any.
 */
class ScenePart(val image: TextureImage, private val speed: Float) : DisplayObjectContainer() {
    private var cloudSprite: CloudSprite? = null

    init {
        addChild(image)
    }

    fun getSpeed(): Float = speed

    fun getCloudSprite(): CloudSprite? = cloudSprite

    fun setCloudSprite(value: CloudSprite?) {
        cloudSprite = value
    }
}
