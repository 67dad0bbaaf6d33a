/*
 * Draws a polygon from points, with per-vertex texture coordinates taken from targetPoints through
 * the texture region, plus the tint and color effect from the color transform. updateBuffers packs
 * every vertex into the short array named indices. doRender rebuilds that array each frame before
 * drawing, so changes to points, color or texture appear on the next render.
 */
package rs.lib.mp.pixi

import rs.lib.mp.gl.GlTypes
import rs.lib.mp.gl.MeshBuffer
import rs.lib.mp.gl.ShaderFactory
import color.Color4
import color.Quantizer
import geom.Vector2
import android.opengl.GLES20

class QuadBatch : GlDrawable() {
    private var texture: TextureRegion? = null
    private var indices = ShortArray(0)
    private val mesh = MeshBuffer()

    var points = emptyArray<Vector2>()

    private var targetPoints = emptyArray<Vector2>()

    init {
        setColor(0x317eba)
        mesh.count = 6
        mesh.attributes.add(Pair(2, GlTypes.floatType))
        mesh.attributes.add(Pair(2, GlTypes.floatType))
        mesh.attributes.add(Pair(4, GlTypes.floatType))
        mesh.attributes.add(Pair(4, GlTypes.floatType))
    }

    fun setTexture(value: TextureRegion?) {
        texture = value
    }

    fun setTargetPoints(value: Array<Vector2>) {
        targetPoints = value
    }

    private fun updateBuffers() {
        // Fewer than three points throws IllegalStateException.
        check(points.size > 2)

        if (points.size != targetPoints.size) {
            // A size mismatch discards the given target points and maps every vertex to (0,0).
            targetPoints = Array(points.size) { Vector2(0f, 0f) }
        }
        if (isColorTransformInvalid) updateColorTransform()
        val ct = compositeColorTransform ?: requestColorTransform()
        // Alpha combines the transform alpha with this object's own alpha, not worldAlpha.
        val color = Color4(ct[0], ct[1], ct[2], ct[3] * alpha)
        val colorEffect = Color4(ct[4], ct[5], ct[6], ct[7])
        // Per vertex: position, texture coordinate, color, color effect
        val vc = 2 + 2 + 4 + 4

        // Example: 4 points need 4 x 12 = 48 shorts. The array is reallocated only when that count
        // changes.
        val size = points.size * vc
        if (indices.size != size) {
            indices = ShortArray(size)
        }

        val qs = Quantizer

        for (i in points.indices) {
            val j = i * vc

            // Without a texture, every vertex gets texture coordinate (0,0).
            val t2 = texture?.transformUv(targetPoints[i]) ?: Vector2(0f, 0f)

            indices[j + 0] = qs.toShort(points[i].values[0])
            indices[j + 1] = qs.toShort(points[i].values[1])
            indices[j + 2] = qs.toShort(t2.values[0])
            indices[j + 3] = qs.toShort(t2.values[1])
            indices[j + 4] = qs.toShort(color.values[0])
            indices[j + 5] = qs.toShort(color.values[1])
            indices[j + 6] = qs.toShort(color.values[2])
            indices[j + 7] = qs.toShort(color.values[3])

            indices[j + 8] = qs.toShort(colorEffect.values[0])
            indices[j + 9] = qs.toShort(colorEffect.values[1])
            indices[j + 10] = qs.toShort(colorEffect.values[2])
            indices[j + 11] = qs.toShort(colorEffect.values[3])
        }
    }

    override fun doDispose() {
        if (isGlInitialized) {
            // Disposing the batch also disposes the region's underlying texture, so the texture is
            // gone for any other user as well.
            texture?.texture?.dispose()
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = ShaderFactory.loadShader(
            renderer.shaderManager(),
            renderer,
            "shaders/render_batch.glsl"
        )

        mesh.create()
        updateBuffers()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        updateBuffers()

        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        // Unlike CircleShape, the rgb values here are not multiplied by alpha, so source alpha
        // weights them.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        texture?.texture?.bind(0)

        // The vertex count is the total number of shorts divided by 12 per vertex, so 48 shorts
        // draw 4 vertices.
        mesh.drawVertices(indices, indices.size / 12)
    }

    companion object
}
