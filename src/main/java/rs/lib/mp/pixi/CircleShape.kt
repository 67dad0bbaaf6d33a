/*
 * Draws a filled or ring-shaped circle as one square quad whose corners sit at plus and minus the
 * radius, leaving the round edge to the circle shader. Radius and offsets derive startRadius and
 * endRadius, which doRender passes to the shader along with color, alpha and the screen-space
 * center. A radius change rebuilds the quad only once GL is set up; before that, doInit builds it
 * from the current radius.
 */
package rs.lib.mp.pixi

import rs.lib.mp.gl.GlTypes
import rs.lib.mp.gl.MeshBuffer
import rs.lib.mp.gl.ShaderFactory
import color.Quantizer
import android.opengl.GLES20

class CircleShape : GlDrawable() {
    private var radius = 0f
    private var startRadius = 0f
    private var endRadius = 0f
    /**
     * Four corners with x and y each, in the order the indices expect: triangles 0-1-2 and 0-2-3
     * together cover the square.
     */
    private var vertices = ShortArray(2 * 4)
    private var indices = shortArrayOf(
        0,
        1,
        2,
        0,
        2,
        3
    )
    private val mesh = MeshBuffer()

    private var startOffset = Float.NaN
    private var endOffset = Float.NaN

    init {
        setColor(0xffffff)
        mesh.attributes.add(Pair(2, GlTypes.floatType))
    }

    fun getRadius(): Float = radius

    fun setStartOffset(v: Float) {
        if (startOffset == v) return
        startOffset = v
        updateStartRadius()
        updateEndRadius()
    }

    private fun updateEndRadius() {
        // A NaN endOffset yields -1000, far below zero. Example: radius 10, startOffset 2 and
        // endOffset 3 give an endRadius of 5.
        endRadius = if (!endOffset.isNaN()) (radius - startOffset - endOffset) else -1000f
    }

    private fun updateStartRadius() {
        // Example: radius 10 and startOffset 2 give 8. With no start offset, the full radius is
        // used.
        startRadius = if (!startOffset.isNaN()) (radius - startOffset) else radius
    }

    fun setRadius(v: Float) {
        if (radius == v) return

        radius = v
        updateStartRadius()
        updateEndRadius()
        if (isGlInitialized) updateVertices()
    }

    private fun updateVertices() {
        val r = Quantizer.toShort(radius)
        val n = Quantizer.toShort(-radius)
        vertices[0] = n
        vertices[1] = n

        vertices[2] = r
        vertices[3] = n

        vertices[4] = r
        vertices[5] = r

        vertices[6] = n
        vertices[7] = r

        mesh.setVertices(vertices)
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = ShaderFactory.loadShader(
            renderer.shaderManager(), renderer, "shaders/circle.glsl"
        )
        updateVertices()
        mesh.create()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        val stage = requireStage()
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix(0, transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        // Color is multiplied by worldAlpha below, so the source is blended as premultiplied.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        if (isColorTransformInvalid) updateColorTransform()
        val ct = compositeColorTransform ?: requestColorTransform()
        val t = worldTransform
        // Translation x comes from worldTransform. Below, y is flipped against the stage height,
        // and both radii are scaled by t[0], the x factor only.
        val x = t[2]

        // Additive color, alpha, center in screen space and scaled inner/outer radii
        shader.setUniformVector(
            2,
            floatArrayOf(
            ct[4] * worldAlpha,
            ct[5] * worldAlpha,
            ct[6] * worldAlpha,
            worldAlpha,
            x,
            stage.height - t[5],
            startRadius * t[0],
            endRadius * t[0]
        ), 2)

        mesh.draw(null, null, GLES20.GL_TRIANGLES)
    }

    companion object
}
