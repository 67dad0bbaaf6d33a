package season.book

import context.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad

/**
 * What a season book shows while its season loads: a rectangle in the sky colour of the
 * landscape's moment, sized by [setWidth] and [setHeight].
 */
class LandscapeStub(context: LandscapeContext) : DisplayObjectContainer() {
    private val quad = Quad()

    init {
        name = "landscapeStub"
        quad.color = context.sky.currentColor()
        addChild(quad)
    }

    fun setWidth(value: Float) {
        quad.width = value
    }

    fun setHeight(value: Float) {
        quad.height = value
    }

    fun getWidth(): Float = quad.width

    fun getHeight(): Float = quad.height
}
