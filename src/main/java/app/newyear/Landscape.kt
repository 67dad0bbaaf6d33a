package app.newyear

import app.landscape.tasks.AbstractLandscapeTask
import app.landscape.tasks.LandscapeController
import house.rooms.House

/**
 * A landscape [width] units wide whose files are under [path]: its items (parts such as garlands,
 * a clock, its season book) are added as it is made, and [buildScene] lays out the rooms and doors
 * of its house ([SceneView.layout]) when the landscape is set up.
 */
abstract class Landscape(private val path: String, private val width: Float) : app.landscape.tasks.Landscape() {
    fun landscapeWidth(): Float = width

    /**
     * The scale of the landscape's vector units on the stage.
     */
    fun scale(): Float = view.getVectorScale()

    fun addItem(item: AbstractLandscapeTask) {
        rootPart.add(item)
    }

    fun vm(): SceneView = view as SceneView

    protected abstract fun buildScene()

    override fun doInit() {
        localPath = path
        view = SceneView(this)
        // The house joins after the items, so that it finds its clip in the season book's content.
        addItem(vm().layout())
        buildScene()
    }
}

/**
 * The view of an [app.newyear.Landscape], with the house its rooms are laid out in.
 */
class SceneView(landscape: Landscape) : LandscapeController(landscape) {
    private val house = House("house", 1f)

    fun layout(): House = house
}
