package rs.lib.mp.ui

/**
 * A box that takes part in keyboard focus as one panel. It builds itself once, on its first
 * stage addition ([doInit], before [doStageAdded] goes on); [getKey] names it for the focus
 * manager.
 */
open class FocusPanel : Box() {
    private var initialized = false
    private var selectable = true

    fun isInitialized(): Boolean = initialized

    protected open fun doInit() {}

    fun isSelectable(): Boolean = selectable

    /**
     * Whether the panel itself can be selected, rather than only the controls inside it.
     */
    fun setSelectable(value: Boolean) {
        selectable = value
    }

    open fun getKey(): String = name ?: javaClass.simpleName

    override fun doStageAdded() {
        if (!initialized) {
            initialized = true
            doInit()
        }
        super.doStageAdded()
    }

    /**
     * A fixed width of the panel is handed to its content, less the margins, so the rows inside
     * can lay out across the panel.
     */
    override fun doLayout() {
        val w = getExplicitWidth()
        if (!w.isNaN()) getContent()?.setWidth(w - 2 * getMarginX())
        super.doLayout()
    }
}
