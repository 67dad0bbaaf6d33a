/*
 * Base for objects that show a Room's light. applyColorTransform keeps references to the latest
 * transforms and calls the subclass's updateLayout. setVisible calls onVisibilityChanged only on a
 * real change.
 */
package house.rooms

abstract class RoomObject(@JvmField var room: Room) {
    private var disposed = false
    val house get() = room.house

    @JvmField
    protected var visible = false
    @JvmField
    protected var colorTransform: FloatArray? = null
    @JvmField
    protected var airColorTransform: FloatArray? = null

    open fun onLoad() {
    }

    open fun onUnload() {
    }

    open fun dispose() {
        disposed = true
    }

    fun isDisposed(): Boolean = disposed

    protected open fun onVisibilityChanged(b: Boolean) {
        // do nothing
    }

    fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        onVisibilityChanged(value)
    }

    fun applyColorTransform(ct: FloatArray, airCt: FloatArray) {
        // References are kept, not copied, so later changes to House's arrays are seen at the next
        // updateLayout.
        this.colorTransform = ct
        this.airColorTransform = airCt
        updateLayout()
    }

    protected abstract fun updateLayout()
}
