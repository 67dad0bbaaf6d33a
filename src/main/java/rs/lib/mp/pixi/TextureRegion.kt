/*
 * A pixel rectangle of a texture. transformUv maps a 0..1 coordinate inside the frame to a 0..1
 * coordinate across the whole texture.
 */
package rs.lib.mp.pixi

import geom.Vector2 as Vec2

class TextureRegion(
    val texture: Texture,
    val frame: StationItem,
) {
    constructor(texture: Texture) : this(texture, StationItem().apply {
        setWidth(texture.width())
        setHeight(texture.height())
    })

    /**
     * Example: frame x=64, width 32 on a 256-wide texture with u=0.5 gives (64+16)/256 = 0.3125.
     */
    fun transformUv(uv: Vec2): Vec2 {
        val scale = Vec2(1f / texture.width(), 1f / texture.height())
        val base = Vec2(frame.x(), frame.y())
        val extent = Vec2(frame.width(), frame.height())
        return base.add(extent.multiply(uv)).multiply(scale)
    }
}
