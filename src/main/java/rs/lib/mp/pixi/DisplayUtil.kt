package rs.lib.mp.pixi

object DisplayUtil {
    /**
     * True when child is container itself or lies in its subtree.
     */
    fun contains(container: DisplayObject, child: DisplayObject?): Boolean {
        var o: DisplayObject? = child
        while (o != null) {
            if (o === container) return true
            o = o.parent
        }
        return false
    }

    /**
     * Adds child to container when add is true and it is elsewhere, removes it from container when
     * add is false; otherwise leaves it where it is.
     */
    fun addOrRemoveChild(container: DisplayObjectContainer, child: DisplayObject, add: Boolean) {
        addOrRemoveChildAt(container, child, add, -1)
    }

    /**
     * As [addOrRemoveChild], inserting at index (-1 appends).
     */
    fun addOrRemoveChildAt(container: DisplayObjectContainer, child: DisplayObject, add: Boolean, index: Int) {
        if (add) {
            if (child.parent === container) return
            if (index < 0 || index > container.children.size) container.addChild(child) else container.addChildAt(child, index)
        } else if (child.parent === container) {
            container.removeChild(child)
        }
    }

    fun attachChild(container: DisplayObjectContainer, child: DisplayObject, attach: Boolean) = addOrRemoveChild(container, child, attach)

    fun attachChildAt(container: DisplayObjectContainer, child: DisplayObject, attach: Boolean, index: Int) = addOrRemoveChildAt(container, child, attach, index)

    fun setPivotX(dob: DisplayObject, value: Float) = dob.setPivotX(value)

    fun setPivotY(dob: DisplayObject, value: Float) = dob.setPivotY(value)

    /**
     * Writes the object's pivot into out.values as [x, y] and returns out.
     */
    fun getPivot(dob: DisplayObject, out: geom.Point): geom.Point {
        out.values[0] = dob.getPivotX()
        out.values[1] = dob.getPivotY()
        return out
    }
}

typealias DisplayUtils = DisplayUtil

object DisplayObjectUtil {
    fun width(dob: DisplayObject): Float = size(dob)[0]

    fun height(dob: DisplayObject): Float = size(dob)[1]

    /**
     * The object's own size where it has one, else the extent of its children's boxes in its
     * coordinates.
     */
    private fun size(dob: DisplayObject): FloatArray = when (dob) {
        is Stage -> floatArrayOf(dob.width.toFloat(), dob.height.toFloat())
        is SizedObject -> floatArrayOf(dob.width, dob.height)
        is Quad -> floatArrayOf(dob.width, dob.height)
        is DisplayObjectContainer -> {
            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (child in dob.children) {
                val s = size(child)
                val t = child.getLocalTransform()
                for (corner in 0 until 4) {
                    val cx = s.getOrElse(2) { 0f } + (if (corner and 1 == 0) 0f else s[0])
                    val cy = s.getOrElse(3) { 0f } + (if (corner and 2 == 0) 0f else s[1])
                    val x = t[0] * cx + t[1] * cy + t[2]
                    val y = t[3] * cx + t[4] * cy + t[5]
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                }
            }
            if (dob.children.isEmpty()) floatArrayOf(0f, 0f) else floatArrayOf(maxX - minX, maxY - minY, minX, minY)
        }
        else -> floatArrayOf(0f, 0f)
    }
}

/**
 * Something with a size that can be set.
 */
interface SizedObject {
    var width: Float
    var height: Float

    fun setSize(width: Float, height: Float)
}
