package fb

import fb.schema.DisplayObject
import fb.schema.Region

/**
 * A node of a sprite tree as stored in its .bin file; optional numbers read as null when absent.
 */
class FbDisplayObject(private val node: DisplayObject) {
    fun getName(): String? = node.name()
    fun getType(): String? = node.type()
    fun getX(): Float? = if (node.hasX()) node.x() else null
    fun getY(): Float? = if (node.hasY()) node.y() else null
    fun getPivotX(): Float? = if (node.hasPivotX()) node.pivotX() else null
    fun getPivotY(): Float? = if (node.hasPivotY()) node.pivotY() else null
    fun getRotation(): Float? = if (node.hasRotation()) node.rotation() else null
    fun getAlpha(): Float? = if (node.hasAlpha()) node.alpha() else null
    fun getIndexFlag(): String? = node.indexFlag()
    fun getRegion(): FbRegion? = node.region()?.let { FbRegion(it) }
    fun getRegionCount(): Int = node.subRegionsLength()
    fun getSubRegion(i: Int): FbRegion = FbRegion(node.subRegions(i))
    fun getChildCount(): Int = node.childrenLength()
    fun getChild(i: Int): FbDisplayObject = FbDisplayObject(node.children(i))

    /**
     * The first direct child with the name.
     */
    fun findChild(name: String): FbDisplayObject? {
        for (i in 0 until getChildCount()) {
            val child = getChild(i)
            if (child.getName() == name) return child
        }
        return null
    }
}

class FbRegion(private val region: Region) {
    fun getLeft(): Float = region.left()
    fun getTop(): Float = region.top()
    fun getRight(): Float = region.right()
    fun getBottom(): Float = region.bottom()
}

/**
 * Keeps the tree node a display object was built from, so its children can be built later.
 */
class FbHolder(private val dobTree: FbDisplayObject) {
    fun getDobTree(): FbDisplayObject = dobTree

    fun getDobByName(name: String): FbDisplayObject? = dobTree.findChild(name)
}
