/*
 * Container whose only child is one bolt image, exposed so callers can size it.
 */
package app.lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureImage

class BoltSprite(
    val body: TextureImage
) : DisplayObjectContainer() {

    init {
        addChild(body)
    }

    fun content(): TextureImage = body
}
