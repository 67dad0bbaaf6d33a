package rs.lib.mp.pixi

/**
 * A rectangle of one colour, width by height.
 */
open class Quad : DisplayObject() {
    var color: Int = 0xffffff
        @JvmName("colorValue") set(value) {
            field = value
            setColor(value)
        }

    var width = 0f
    var height = 0f

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /**
     * Values the quad's corners carry to drawing, [VALUES_PER_VERTEX] per corner (corners 0, 1 top
     * left and right, 2, 3 bottom; component 0 is the corner's alpha), each 1 until set.
     */
    val vertexValues = FloatArray(4 * VALUES_PER_VERTEX) { 1f }

    fun setVertexValue(vertex: Int, component: Int, value: Float) {
        vertexValues[vertex * VALUES_PER_VERTEX + component] = value
    }

    init {
        setColor(color)
    }

    override fun hitTest(x: Float, y: Float): Boolean = x >= 0f && x < width && y >= 0f && y < height

    companion object {
        const val VALUES_PER_VERTEX = 4
    }
}
