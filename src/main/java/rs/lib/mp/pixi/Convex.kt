package rs.lib.mp.pixi

import geom.Vector2

/**
 * A convex polygon through [vertices] (in its own coordinates, in order), painted by setColor or
 * by a texture laid on it by the vertices' texture coordinates ([uvs], 0..1).
 */
class Convex : DisplayObject() {
    var vertices: Array<Vector2> = emptyArray()
        private set

    var uvs: Array<Vector2> = emptyArray()
        private set

    var texture: TextureRegion? = null
        private set

    fun setVertices(value: Array<Vector2>) {
        vertices = value
    }

    fun setUvs(value: Array<Vector2>) {
        uvs = value
    }

    fun setTexture(value: TextureRegion?) {
        texture = value
    }
}
