/*
 * Keeps an ordered list of child display objects and pushes parent state down the tree. addChild
 * and addChildAt first detach the child from any previous parent. They then invalidate the child's
 * world alpha, clip rect, transform and visibility, and copy the stage root to it. Most invalidate
 * methods return early when this container is already marked invalid, so a cascade stops at a
 * subtree that is already dirty. invalidateColorTransform has no such check and always recurses.
 * The composite color transform is rebuilt lazily from the parent's composite and the own
 * colorTransform, and frameUpdate walks a snapshot so children may change the list while being
 * updated.
 */
package rs.lib.mp.pixi

import platform.BuildFlags
import color.ColorUtils
import hashing.NameHasher

open class DisplayObjectContainer : DisplayObject() {
    val children = ArrayList<DisplayObject>()
    /**
     * Reused snapshot buffer for frameUpdate, refilled each frame instead of allocating a new
     * list, so adds and removes during a child's update do not disturb the loop.
     */
    val childrenTemp = ArrayList<DisplayObject>()

    private var isReported = false

    init {
        isRenderable = false
    }

    /**
     * The subclass hook runs while children are still attached. Each child is taken out of the
     * list before its dispose runs, and the loop continues until the list is empty.
     */
    override fun beforeDispose() {
        doBeforeChildrenDispose()
        while (children.isNotEmpty()) {
            children.removeFirst().dispose()
        }
        super.beforeDispose()
    }

    override fun frameUpdate(timestamp: Long) {
        super.frameUpdate(timestamp)
        threadController.checkThread()
        childrenTemp.clear()
        childrenTemp.addAll(children)
        for (child in childrenTemp) {
            child.frameUpdate(timestamp)
        }
    }

    /**
     * If the child already belongs to this container, removeChild takes it out and it is appended
     * again, so [A,B,C] with addChild(A) becomes [B,C,A]. Unlike addChildAt, this also updates the
     * child's color transform and copies this.stage rather than this.stageRoot.
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }
        val parent: DisplayObjectContainer? = child.parent
        parent?.removeChild(child)
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.stageRoot = this.stage
        children.add(child)
        child.afterAdded()
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        threadController.checkThread()
        // Valid indexes are -1 (append) through size, checked against the size before any removal.
        if (index < -1 || index > children.size) {
            throw IndexOutOfBoundsException()
        }
        // Reordering an existing child does no invalidation. The index is compared with the size
        // after removal, so moving A to 2 in [A,B,C] gives [B,C], where 2 is not below 2, so A is
        // appended and the result is [B,C,A].
        if (child.parent === this) {
            children.remove(child)
            if (index != -1 && index < children.size) children.add(index, child) else children.add(
                child
            )
            return
        }
        if (child.parent != null) child.parent!!.removeChild(child)
        if (index != -1 && index != children.size) {
            children.add(index, child)
        } else {
            children.add(child)
        }
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.stageRoot = this@DisplayObjectContainer.stageRoot
        child.afterAdded()
    }

    /**
     * Always disposes the element at index 0, at most the original size times, and stops once the
     * list is empty. This assumes that disposing a child takes it out of children.
     */
    fun disposeChildren() {
        threadController.checkThread()
        var i = 0
        val n = children.size
        while (i < n) {
            if (children.size == 0) break
            children[0].dispose()
            ++i
        }
    }

    override fun dragged() {
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].dragged()
            i++
        }
        super.dragged()
    }

    fun getChildAt(index: Int): DisplayObject {
        return children.get(index)
    }

    fun getChildByName(name: String): DisplayObject {
        return checkNotNull(getChildByNameOrNull(name)) { "$name missing" }
    }

    /**
     * Compares NameHasher hashes instead of strings. It returns the first child in list order
     * whose nameHash equals the hash of name.
     */
    fun getChildByNameOrNull(name: String): DisplayObject? {
        val count = children.size
        val hash = NameHasher.hash(name)
        for (i in 0 until count) {
            val child = children[i]
            if (child.nameHash == hash) return child
        }
        return null
    }

    fun hasChild(name: String, isDeep: Boolean = false): Boolean {
        return if (isDeep) getChildByNameOrNullRecursive(name) != null else getChildByNameOrNull(name) != null
    }

    /**
     * Depth-first search. Each child is tested before its own subtree, and an earlier sibling's
     * whole subtree is searched before a later sibling.
     */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        val count = children.size
        val hash = NameHasher.hash(name)
        for (i in 0 until count) {
            val child = children[i]
            if (child.nameHash == hash) return child
            if (child is DisplayObjectContainer) {
                val c = child.getChildByNameOrNullRecursive(name)
                if (c != null) {
                    return c
                }
            }
        }
        return null
    }

    /**
     * Unlike the lookups above, this compares name strings directly and returns -1 when no child
     * matches.
     */
    fun getChildIndexByName(name: String): Int {
        var i = 0
        val n = children.size
        while (i < n) {
            if (children[i].name == name) return i
            i++
        }
        return -1
    }

    /**
     * Children with a null name are skipped. Regex.matches requires the whole name to match, not
     * just a substring.
     */
    fun queryChildren(regex: Regex): List<DisplayObject> {
        return children.mapNotNull { child ->
            val name = child.name
            if (name == null || !regex.matches(name)) return@mapNotNull null
            child
        }
    }

    /**
     * Parent and stageRoot are cleared before the child leaves the list, so afterRemoved sees a
     * fully detached child.
     */
    open fun removeChild(child: DisplayObject) {
        threadController.checkThread()
        val i = children.indexOf(child)
        if (i == -1) throw IllegalStateException("child not found, child=$child, child.name=${child.name} this.name=${name}")
        child.parent = null
        if (child.stageRoot != null) {
            child.stageRoot = null
        }
        children.removeAt(i)
        child.afterRemoved()
    }

    /**
     * A child with no parent is ignored. A child whose parent is a different container still
     * reaches removeChild and throws there.
     */
    fun removeChildSafe(child: DisplayObject) {
        if (child.parent != null) {
            removeChild(child)
        }
    }

    /**
     * Removes index 0 once per original child, so a list of n children is emptied in n calls.
     */
    fun removeChildren() {
        threadController.checkThread()
        var i = 0
        val n = children.size
        while (i < n) {
            removeChild(children[0])
            i++
        }
    }


    /**
     * There are three cases. With no parent composite, the own colorTransform is used as is,
     * possibly null. With no own transform, the parent's array is shared. With both, they are
     * concatenated into a buffer that is allocated once and reused. Children then apply the
     * result.
     */
    override fun updateColorTransform() {
        val parentTransform = parent?.compositeColorTransform
        if (parentTransform == null) {
            lastColorTransform = colorTransform
        } else if (colorTransform == null) {
            lastColorTransform = parentTransform
        } else {
            if (super.compositeColorTransform == null) {
                compositeColorTransform = ColorUtils.createColorTransform()
            }
            ColorUtils.concatColorTransforms(
                colorTransform,
                parentTransform,
                super.compositeColorTransform
            )
            lastColorTransform = super.compositeColorTransform
        }
        isColorTransformInvalid = false
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].applyColorTransform()
            i++
        }
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        var i = 0
        val n = children.size
        while (i < n) {
            val child = children[i]
            child.updateWorldEnabled()
            i++
        }
    }

    /**
     * A container that wants its own hit test uses only that. Otherwise it reports a hit if any
     * visible child, checked in list order, is hit.
     */
    override fun globalHitTest(x: Float, y: Float): Boolean {
        if (wantHitTest()) return super.globalHitTest(x, y)
        val count = children.size
        var i = 0
        while (i < count) {
            val child = getChildAt(i)
            if (child.isVisible) {
                val ht = child.globalHitTest(x, y)
                if (ht) return true
            }
            i++
        }
        return false
    }

    /**
     * Reading this recomputes only when the invalid flag is set. invalidateColorTransform sets the
     * flag for the whole subtree.
     */
    override var compositeColorTransform: FloatArray?
        get() {
            if (isColorTransformInvalid) {
                updateColorTransform()
            }
            return lastColorTransform
        }
        protected set(value) {
            super.compositeColorTransform = value
            lastColorTransform = value
        }

    private var lastColorTransform: FloatArray? = null

    override var stageRoot: Stage?
        get() = super.stageRoot
        set(value) {
            super.stageRoot = value
            var i = 0
            var n = children.size
            while (i < n) {
                val child = children[i]
                child.stageRoot = value
                // A disposed child has left the list, so the same index is visited again
                if (child.isDisposed()) {
                    n--
                    i--
                }
                i++
            }
            // The subclass hook fires only when a stage is attached, not when it is cleared.
            if (value != null) {
                doAfterChildrenAdded()
                return
            }
        }

    protected open fun doBeforeChildrenDispose() {
    }

    override fun invalidateColorTransform() {
        for (child in children) {
            child.invalidateColorTransform()
        }
        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        for (child in children) {
            child.invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        for (child in children) {
            child.invalidateWorldClipRect()
        }
    }

    /**
     * A true argument always recurses. A false argument recurses only when this container's
     * transform is not already invalid.
     */
    override fun invalidateWorldTransform(invalidateChildren: Boolean) {
        if (invalidateChildren || !isWorldTransformInvalid) {
            super.invalidateWorldTransform(invalidateChildren)
            for (child in children) {
                child.invalidateWorldTransform(invalidateChildren)
            }
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid()) return
        super.invalidateWorldVisible()
        for (child in children) {
            child.invalidateWorldVisible()
        }
    }

    protected open fun doAfterChildrenAdded() {
    }

    protected override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectQuad()
    }

    var hitRectQuad: Quad? = null

    var showHitRect = false
        set(value) {
            if (field == value) return
            field = value
            updateHitRectQuad()
        }

    /**
     * The red Quad exists only while a hitRect is set and either showHitRect is on or the build is
     * a debug build. It is an ordinary child added at the end of the list, so it appears in
     * children and in name lookups as "hitRect". Its bounds are copied from hitRect on every call.
     */
    private fun updateHitRectQuad() {

        var needSet = hitRect != null && (showHitRect || BuildFlags.isDebug())

        if (needSet != (hitRectQuad != null)) {
            if (needSet) {
                val quad = Quad()
                quad.color = 0xff0000
                addChild(quad)
                hitRectQuad = quad
            } else {
                removeChild(checkNotNull(hitRectQuad))
                hitRectQuad = null
            }
        }

        if (needSet) {
            val quad = checkNotNull(hitRectQuad)
            val hitRectLocal = checkNotNull(hitRect)
            quad.name = "hitRect"
            quad.x = hitRectLocal.x
            quad.y = hitRectLocal.y
            quad.width = hitRectLocal.width
            quad.height = hitRectLocal.height
        }

    }

    /**
     * Checks list membership by object rather than by name.
     */
    fun hasChild(child: DisplayObject): Boolean {
        return children.contains(child)
    }
}
