/*
 * Keeps a mesh's vertex and index shorts in two GL buffer objects and draws from them. create
 * generates both buffer ids and has to run before the setters; until then both ids are 0.
 * setVertices and setIndices upload the arrays, and the index count recorded by setIndices is what
 * draw later uses. draw and drawVertices bind the vertex data and point each attribute at its
 * slice of every interleaved vertex before issuing the GL draw call.
 */
package rs.lib.mp.gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

/**
 * Vertex and index data of a mesh, in GL buffers. Each attribute is (component count, GL type); the
 * values are shorts, normalized by the shader.
 */
class MeshBuffer {
    val attributes = ArrayList<Pair<Int, Int>>()

    /**
     * Indices drawn by [draw].
     */
    var count = 0
    private var vertexBuffer = 0
    private var indexBuffer = 0
    var vertices: ShortArray = ShortArray(0)
        private set
    var indices: ShortArray = ShortArray(0)
        private set

    /**
     * Bytes per vertex, since each component is a 2-byte short: attributes (3, _) and (2, _) give
     * (3 + 2) * 2 = 10.
     */
    val stride: Int
        get() = attributes.sumOf { it.first } * 2

    fun create() {
        val ids = IntArray(2)
        GLES20.glGenBuffers(2, ids, 0)
        vertexBuffer = ids[0]
        indexBuffer = ids[1]
    }

    fun setVertices(values: ShortArray) {
        vertices = values
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, values.size * 2, toBuffer(values), GLES20.GL_DYNAMIC_DRAW)
    }

    fun setIndices(values: ShortArray) {
        indices = values
        count = values.size
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer)
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, values.size * 2, toBuffer(values), GLES20.GL_STATIC_DRAW)
    }

    private fun bindAttributes() {
        var offset = 0
        for ((i, a) in attributes.withIndex()) {
            GLES20.glEnableVertexAttribArray(i)
            // Attribute i reads a.first normalized shorts from each vertex at the running byte
            // offset; with (3, _) then (2, _), the second attribute starts at byte 6.
            GLES20.glVertexAttribPointer(i, a.first, GLES20.GL_SHORT, true, stride, offset)
            offset += a.first * 2
        }
    }

    /**
     * Draws the indexed mesh; vertex and index arrays given here replace the stored ones first.
     */
    fun draw(vertices: ShortArray?, indices: ShortArray?, mode: Int) {
        if (vertices != null) setVertices(vertices)
        if (indices != null) setIndices(indices)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer)
        bindAttributes()
        GLES20.glDrawElements(mode, count, GLES20.GL_UNSIGNED_SHORT, 0)
    }

    /**
     * Draws interleaved vertices as a triangle fan.
     */
    fun drawVertices(vertices: ShortArray, vertexCount: Int) {
        setVertices(vertices)
        bindAttributes()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount)
    }

    fun dispose() {
        GLES20.glDeleteBuffers(2, intArrayOf(vertexBuffer, indexBuffer), 0)
        vertexBuffer = 0
        indexBuffer = 0
    }

    private fun toBuffer(values: ShortArray): ShortBuffer {
        // A direct buffer in native byte order, rewound to position 0 so that GL reads from the
        // first value.
        val b = ByteBuffer.allocateDirect(values.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        b.put(values).position(0)
        return b
    }
}
