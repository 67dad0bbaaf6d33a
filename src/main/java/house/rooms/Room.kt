/*
 * A light source shared by one or more RoomObjects, such as window links. It holds the RoomLight
 * layout whose times and threshold House sets. It passes its active flag, load, unload, dispose
 * and color transforms on to each of its children.
 */
package house.rooms

import app.landscape.tasks.RoomLight

class Room(
    val house: House,
    /**
     * See [TYPE_SECONDARY], [TYPE_RANDOM]
     */
    val type: Int) {
    companion object {
        /**
         * Layout times are taken from offsetX and offsetY
         */
        const val TYPE_SECONDARY = 2

        /**
         * Layout times and threshold are randomized
         */
        const val TYPE_RANDOM = 1
    }

    private var disposed = false
    /**
     * Its timeWake, timeSleep, threshold and sleepDisabled are written by House on each time
     * refresh.
     */
    val layout = RoomLight()
    private val children = ArrayList<RoomObject>()

    var name: String? = null
    var active: Boolean = false
        set(value) {
            // Children are touched only on a real change of the flag.
            if (field == value) return
            field = value
            for (child in children) {
                child.setVisible(value)
            }
        }

    /**
     * Used for [TYPE_SECONDARY]
     */
    var offsetX = Float.NaN

    /**
     * Used for [TYPE_SECONDARY]
     */
    var offsetY = Float.NaN


    fun addChild(child: RoomObject) {
        child.setVisible(active)
        children.add(child)
    }

    fun load() {
        // Needs the house's view context, so load should be called only once the house has a view.
        layout.setLandscapeContext(house.getView().getContext())
        layout.enable()
        for (child in children) {
            child.onLoad()
        }
    }

    fun unload() {
        layout.disable()
        for (child in children) {
            child.onUnload()
        }
    }

    fun dispose() {
        disposed = true
        for (child in children) {
            child.dispose()
        }
    }

    fun applyColorTransform(ct: FloatArray, airCt: FloatArray) {
        for(child in children) {
            child.applyColorTransform(ct, airCt)
        }
    }

    override fun toString(): String {
        return this.name ?: "[Room]"
    }

    init {
        // House.addRoom sets active, and the active setter iterates children, so this block must
        // stay after the property declarations or children would still be null.
        house.addRoom(this)
    }
}
