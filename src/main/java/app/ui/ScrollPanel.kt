package app.ui

import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.StationItem
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.RsFlowContainer

/**
 * A panel that shows its content through its own box, scrolled along one axis by its
 * [ScrollController]: a drag over the panel scrolls it, and once it scrolls the controls under the
 * pointer lose the touch ([canHandleTouch]), so the drag presses no button. The panel builds
 * itself once, on its first stage addition ([doInit]). Open is its focused state.
 */
open class ScrollPanel : PictureView() {
    private val scrollController = ScrollController()
    private var content: PictureView = RsFlowContainer()
    private var initialized = false
    private var lastMoveTime = 0L
    private val clip = StationItem()

    init {
        addChild(content)
        clipRect = clip
        scrollController.onChange.add { _: Any? -> applyScroll() }
        onSizeChange.add { _: Any? ->
            clip.setTo(0f, 0f, getWidth(), getHeight())
            clipRect = clip
            applyScroll()
        }
    }

    fun getScrollController(): ScrollController = scrollController

    fun getContent(): PictureView = content

    fun setContent(value: PictureView) {
        val old = content
        if (old === value) return
        if (old.parent === this) removeChild(old)
        content = value
        addChild(value)
        applyScroll()
        invalidate()
    }

    open var isOpen: Boolean
        get() = isFocused()
        set(value) {
            setFocused(value)
        }

    fun isInitialized(): Boolean = initialized

    /**
     * Builds the panel; runs once, on the first stage addition.
     */
    protected open fun doInit() {}

    override fun doStageAdded() {
        if (!initialized) {
            initialized = true
            doInit()
        }
        scrollController.touchSlop = TOUCH_SLOP * requireStage().textureCache.densityScale
        val p = parent as? PictureView
        sizeParent = p
        p?.onSizeChange?.add(parentSizeListener)
        fillParentWidth()
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        sizeParent?.onSizeChange?.remove(parentSizeListener)
        sizeParent = null
        super.doStageRemoved()
    }

    private var sizeParent: PictureView? = null
    private val parentSizeListener: (Any?) -> Unit = { fillParentWidth() }

    /**
     * A panel placed in a control of fixed width spans that width.
     */
    private fun fillParentWidth() {
        val w = sizeParent?.getExplicitWidth() ?: return
        if (!w.isNaN() && w != getWidth()) setWidth(w)
    }

    /**
     * Whether the controls inside may keep the touch [e]; those that may not lose it (a cancel).
     */
    open fun canHandleTouch(e: MotionEvent): Boolean = isWorldEnabled && !scrollController.isScrolling()

    /**
     * Whether the content runs from the panel's right edge leftwards (right-to-left rows).
     */
    protected open fun isReversed(): Boolean = false

    override fun doMotion(e: MotionEvent) {
        val c = if (scrollController.horizontal) e.x else e.y
        when {
            e.isDown() -> scrollController.startDrag(c)
            e.isMove() -> {
                // A button takes the press, so the panel may first see a drag at its first move; a
                // move long after the last one starts a new drag.
                if (!scrollController.isDragging() || e.time - lastMoveTime > GESTURE_GAP_MS) {
                    scrollController.startDrag(c)
                }
                lastMoveTime = e.time
                scrollController.drag(c)
                if (!canHandleTouch(e)) cancelTouches(content, e)
                if (scrollController.isScrolling()) e.consumed = true
            }
            e.isUp() || e.isCancel() -> scrollController.endDrag()
        }
    }

    private fun cancelTouches(parent: DisplayObjectContainer, e: MotionEvent) {
        for (child in parent.children.toTypedArray<DisplayObject>()) {
            if (child is rs.lib.mp.ui.RsButton) {
                child.handleMotion(MotionEvent(MotionEvent.ACTION_CANCEL, e.x, e.y, e.time))
            }
            if (child is DisplayObjectContainer) cancelTouches(child, e)
        }
    }

    private fun applyScroll() {
        val p = scrollController.getPosition()
        if (scrollController.horizontal) {
            content.x = if (isReversed()) getWidth() + p else -p
        } else {
            content.y = -p
        }
    }

    companion object {
        /**
         * How far (dp) a drag must move before it scrolls.
         */
        const val TOUCH_SLOP = 8f

        const val GESTURE_GAP_MS = 250L
    }
}
