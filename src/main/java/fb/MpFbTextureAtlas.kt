/*
 * Wraps an atlas's regions by index. Each region reports a required name, and its geometry as
 * stored strings, any of which may be null.
 */
package fb

import fb.schema.AtlasRegion
import fb.schema.TextureAtlas

/**
 * The frames of a texture atlas as stored in its .bin file.
 */
class MpFbTextureAtlas(private val atlas: TextureAtlas) {
    fun regionCount(): Int = atlas.regionsLength()

    fun region(i: Int): Part = Part(atlas.regions(i))

    class Part(private val region: AtlasRegion) {
        // Throws when the stored region has no name.
        fun name(): String = checkNotNull(region.name()) { "atlas region without name" }
        fun x(): String? = region.x()
        fun y(): String? = region.y()
        fun width(): String? = region.width()
        fun height(): String? = region.height()
        fun offsetX(): String? = region.offsetX()
        fun offsetY(): String? = region.offsetY()
    }
}
