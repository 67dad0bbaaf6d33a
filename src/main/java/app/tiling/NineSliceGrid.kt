/*
 * Splits a texture region into a three-by-three set of sub-regions around a center rectangle given
 * in pixels. The constructor copies that rectangle, divides it by the texture's pixel ratio, and
 * gives the right column and bottom row whatever remains of the frame.
 */
package app.tiling

import rs.lib.mp.pixi.StationItem
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureRegion

class NineSliceGrid(subTexture: TextureRegion, grid: StationItem) {
    val subTexture: TextureRegion
    private var grid: StationItem
    val scaledGrid: StationItem
    val topLeft: TextureRegion
    val topCenter: TextureRegion
    val topRight: TextureRegion
    val middleLeft: TextureRegion
    val center: TextureRegion
    val middleRight: TextureRegion
    val bottomLeft: TextureRegion
    val bottomCenter: TextureRegion
    val bottomRight: TextureRegion

    init {
        this.subTexture = subTexture
        this.grid = grid
        // The caller's rectangle is copied, so the division below does not alter it.
        this.grid = StationItem(this.grid.x, this.grid.y, this.grid.width, this.grid.height)

        // scaledGrid is the same object as grid, so it exposes the rectangle after the pixel-ratio
        // division.
        this.scaledGrid = this.grid
        val pixelRatio: Float = subTexture.texture.pixelRatio

        // The grid is given in pixels, convert it to texture units
        this.grid.x = this.grid.x / pixelRatio
        this.grid.y = this.grid.y / pixelRatio
        this.grid.width = this.grid.width / pixelRatio
        this.grid.height = this.grid.height / pixelRatio

        val frame: StationItem = subTexture.frame
        val texture: Texture = subTexture.texture

        val x: Float = frame.x
        val y: Float = frame.y

        val width: Float = frame.width
        val height: Float = frame.height

        val left = this.grid.x
        val top = this.grid.y
        val centerWidth: Float = this.grid.width
        val centerHeight: Float = this.grid.height
        // The right and bottom bands take the rest of the frame: a 100-wide frame with left 20 and
        // center width 50 leaves a right width of 30.
        val rightWidth: Float = width - (left + centerWidth)
        val bottomHeight: Float = height - (top + centerHeight)

        // Grid offsets are relative to the frame, so the frame's origin within the texture is
        // added to place each piece.
        val centerX: Float = x + left
        val rightX: Float = centerX + centerWidth
        val centerY: Float = y + top
        val bottomY: Float = centerY + centerHeight

        this.topLeft = TextureRegion(texture, StationItem(x, y, left, top))
        this.topCenter = TextureRegion(texture, StationItem(centerX, y, centerWidth, top))
        this.topRight = TextureRegion(texture, StationItem(rightX, y, rightWidth, top))
        this.middleLeft = TextureRegion(texture, StationItem(x,
            centerY,
            left,
            centerHeight))
        this.center = TextureRegion(texture, StationItem(centerX,
            centerY,
            centerWidth,
            centerHeight))
        this.middleRight = TextureRegion(texture, StationItem(rightX,
            centerY,
            rightWidth,
            centerHeight))
        this.bottomLeft = TextureRegion(texture, StationItem(x, bottomY, left, bottomHeight))
        this.bottomCenter = TextureRegion(texture, StationItem(centerX,
            bottomY,
            centerWidth,
            bottomHeight))
        this.bottomRight = TextureRegion(texture, StationItem(rightX,
            bottomY,
            rightWidth,
            bottomHeight))
    }
}
