package house.rooms

/**
 * A house standing [distance] world units deep, on the ground line at [getGroundY], [height] tall.
 * Its display is built again by [rebuildHouse] each time the part is reset (attached).
 */
open class BuildingPart(name: String, distance: Float) : House(name, 1f) {
    private var groundY = 0f

    var height = 0f

    init {
        setDistance(distance)
    }

    fun getGroundY(): Float = groundY

    fun setGroundY(value: Float) {
        groundY = value
    }

    /**
     * Builds the house's display again; subclasses add their actors here.
     */
    protected open fun rebuildHouse() {
        getContainer().y = groundY
    }

    override fun onReset() {
        super.onReset()
        rebuildHouse()
    }
}
