/*
 * Manages a building part that owns a House and a Kennel, loads them together, and plays door and
 * house animations on the house's Spine tracks. onPostLoad creates the house, kennel and door, so
 * these lateinit properties stay unset until it runs. onHide, onDispose and createLoadTask read
 * them without checks. rebuildHouse disposes any existing pair, makes new ones, starts their loads
 * and adds them to the arena's container. It places the kennel at the house's position with a
 * small z offset. A successful preload disposes both and replaces the door. Lighting updates tint
 * a "roof_top" child and show a "snow_top" child only in winter.
 */
package app.village.house

import geom.Point
import house.rooms.BuildingPart
import house.rooms.Room
import geom.Vector2
import math.Vector3
import part.PositionedPart
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import village.VillageArena
import app.scene.VillageLandscape

class HouseLandscape(distance: Float) : BuildingPart("house", distance) {
    lateinit var house: House
    lateinit var kennel: Kennel
    lateinit var door: TvScreenPart
    val villageLandscape: VillageArena
        get() = (getLandscape() as VillageLandscape).getArena()

    override fun createContainer(): DisplayObject {
        return DisplayObjectContainer()
    }

    override fun createLoadTask(): Task {
        val result = CompositeTask()
        // Both start loads go into one CompositeTask, which serves as this part's load task.
        result.addOrNot(house.startLoad())
        result.addOrNot(kennel.startLoad())
        return result
    }

    override fun onHide() {
        super.onHide()
        // There is no isInitialized check here, so hiding before onPostLoad has set house throws
        // UninitializedPropertyAccessException.
        house.dispose()
        kennel.dispose()
    }

    override fun onDispose() {
        super.onDispose()
        house.dispose()
        kennel.dispose()
    }

    override fun onPostLoad() {
        super.onPostLoad()
        house = House(villageLandscape)
        kennel = Kennel(villageLandscape)
        // The door the actors come and go by, until a finished preload makes it anew.
        door = TvScreenPart(Room(this, 1))
        // A PositionedPart at this part's distance is placed at (51, 12) and added as a child.
        val wheelsTask = PositionedPart(getDistance())
        wheelsTask.setX(51f)
        wheelsTask.setY(12f)
        add(wheelsTask)
    }

    // Deliberately empty; the base implementation is not called.
    override fun onLayoutReady() {
    }

    override fun onLightingUpdated(colorTransform: FloatArray, airColorTransform: FloatArray, force: Boolean) {
        val roofTop = getContainer().getChildByNameOrNull("roof_top")
        if (roofTop != null) {
            roofTop.setColorTransform(colorTransform)
        }

        val snowTop = getContainer().getChildByNameOrNull("snow_top")
        if (snowTop != null) {
            // Snow shows only when the season id is exactly "winter". Its colour transform is
            // recomputed with the "snow" key at this part's distance only while it is visible.
            snowTop.setVisible(getSeasonId() == "winter")
            if (snowTop.isVisible) {
                val snowTransform = snowTop.requestColorTransform()
                getContext().updateColorTransform(snowTransform, getDistance(), "snow")
                snowTop.applyColorTransform()
            }
        }
    }

    override fun rebuildHouse() {
        super.rebuildHouse()
        getContainer().getChildByNameOrNull("door")?.let {
            getContainer().removeChild(it)
        }
        // The isInitialized checks let a rebuild run even before onPostLoad has created the house
        // or kennel.
        if (::house.isInitialized) {
            house.dispose()
        }
        if (::kennel.isInitialized) {
            kennel.dispose()
        }
        house = House(villageLandscape) // recreate
        house.startLoad()
        house.setName("house_new")
        villageLandscape.getContainer().addChild(house)
        // The new house goes to world x -198 and z 1220, and the kennel then copies these
        // coordinates.
        house.setWorldPositionXZ(Vector2(-198f, 1220f))
        kennel = Kennel(villageLandscape)
        kennel.startLoad()
        kennel.setName("kennel")
        villageLandscape.getContainer().addChild(kennel)
        kennel.setWorldPosition(
            Vector3(
                house.getWorldX(),
                house.getWorldY(),
                house.getWorldZ() + 0.1f
            )
        )
    }

    override fun onPreloaded(preloadTask: Task) {
        // A failed preload leaves the house, kennel and door as they were.
        if (!preloadTask.isSuccess) return
        house.dispose()
        kennel.dispose()
        val kennelRoom = Room(this, 1)
        door = TvScreenPart(kennelRoom)
    }

    /**
     * Whether the house skeleton holds the door animation [name].
     */
    fun hasDoorAnimation(name: String): Boolean = house.spineObject.getSkeleton().hasAnimation(name)

    /**
     * Plays the door animation [name] once on the house's door track (1), or gives null when the
     * house has no such animation.
     */
    fun startDoorAnimation(name: String, timeScale: Float): SpineTrackEntry? {
        if (!hasDoorAnimation(name)) return null
        // The animation runs once on track 1, and the time scale is set on the returned entry
        // before it is handed back.
        return house.setAnimation(1, name, false).also { it.setTimeScale(timeScale) }
    }

    /**
     * Plays the house's own animation [name] on its main track (0).
     */
    fun playHouseAnimation(name: String, timeScale: Float, loop: Boolean) {
        // This uses the same skeleton check as the door methods, so any animation the house
        // skeleton holds may play here on track 0, looping only if loop is true.
        if (!hasDoorAnimation(name)) return
        house.setAnimation(0, name, loop).setTimeScale(timeScale)
    }

    companion object {
        val initialPosition = Point(-500f, 64f)
    }
}
