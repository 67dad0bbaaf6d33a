/*
 * Splits a texture region into start, center and end sub-regions along one axis. Start and end
 * sizes arrive in pixels and are divided by the texture's pixel ratio, and the center gets
 * whatever length of the frame remains.
 */
package app.tiling

import rs.lib.mp.pixi.StationItem
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureRegion

internal class ThreePartSlice(
    subTexture: TextureRegion,
    startSize: Float,
    endSize: Float,
    val direction: String = "horizontal",
) {
    val subTexture: TextureRegion
    /**
     * Assigned only when direction is "horizontal" or "vertical"; for any other value they stay
     * uninitialized, and reading them throws.
     */
    lateinit var start: TextureRegion
    lateinit var center: TextureRegion
    lateinit	var end: TextureRegion
    /**
     * Holds the size in texture units once init has run.
     */
    var startSize = 0f
        private set
    private var endSize = 0f
    var centerSize : Float = 0f
        private set


    /**
     * @param startSize in pixels from start (left or top)
     * @param direction "horizontal" or "vertical"
     */
    init {
        this.startSize = startSize
        this.endSize = endSize
        // Sizes are converted from pixels to texture units
        this.startSize /= subTexture.texture.pixelRatio
        this.endSize /= subTexture.texture.pixelRatio
        this.subTexture = subTexture
        val frame: StationItem = subTexture.frame
        val x: Float = frame.x
        val y: Float = frame.y
        val width: Float = frame.width
        val height: Float = frame.height
        val texture: Texture = subTexture.texture
        if (direction == "horizontal") {
            var part = StationItem(x, y, this.startSize, height)
            this.start = TextureRegion(texture, part)
            // With a pixel ratio of 2 and a 100-wide frame, start and end sizes of 40 and 20
            // pixels become 20 and 10, leaving a center of 70.
            this.centerSize = width - (this.startSize + this.endSize)
            part = StationItem(x + this.startSize, y, this.centerSize, height)
            this.center = TextureRegion(texture, part)
            // The end piece starts right after the center, so the three pieces together cover the
            // frame's full width.
            part = StationItem(x + this.startSize + this.centerSize, y, this.endSize, height)
            this.end = TextureRegion(texture, part)
        } else if (direction == "vertical") {
            var part: StationItem = StationItem(x, y, width, this.startSize)
            this.start = TextureRegion(texture, part)
            // This vertical branch mirrors the horizontal one, cutting along the height and
            // keeping the full frame width.
            this.centerSize = height - (this.startSize + this.endSize)
            part = StationItem(x, y + this.startSize, width, this.centerSize)
            this.center = TextureRegion(texture, part)
            part = StationItem(x, y + this.startSize + this.centerSize, width, this.endSize)
            this.end = TextureRegion(texture, part)
        }
    }

    companion object
}
