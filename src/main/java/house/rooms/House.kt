/*
 * Runs a house's lit rooms and the lighting of its named display children. Each Room adds itself
 * to the rooms list when it is constructed. A time change gives every room a new wake time, sleep
 * time and threshold. A light change recomputes two color transforms and pushes them to the
 * awning, neon, night illumination, body and snow children, and from the body step on to every
 * room's objects. onReset calls attachContainer, which loads the rooms and applies lighting;
 * onHide unloads them and onDispose disposes them. lastUpdateTime holds the local time of the last
 * room refresh, and setting it to 0 forces the next refresh to run.
 */
package house.rooms

import app.landscape.tasks.AbstractLandscapeTask
import color.ColorUtils
import landscape.LandscapeContextDelta
import landscape.updateColorTransform
import math.Interval
import numbers.randomFloat
import random.RandomSource
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import time.Moment
import time.TimeUtils
import weather.WeatherState

open class House(path: String, scale: Float, logName: String? = null) : LandscapePart(path, logName) {
    companion object {
        /**
         * Hour ranges for random sleep (20..25) and wake (6..10) times; placeRoomRandomly takes
         * them modulo 24, so a sleep time of 24.5 becomes 0.5.
         */
        private val largeOffset = Interval(20f, 25f)
        private val smallOffset = Interval(6f, 10f)
    }

    private var snowObject: DisplayObject? = null
    var roomsLayer: DisplayObjectContainer? = null
        private set
    private var weather: WeatherState? = null
    private var lastUpdateTime = 0L
    val rooms = ArrayList<Room>()
    val helper = StationListArguments(this)
    private var scale = 1f
    /**
     * Recomputed on every updateLighting and shared by reference with the body, the awning, the
     * day neon and every room object; airColorTransform is the "light" variant used at night.
     */
    protected val colorTransform = ColorUtils.createTransform()
    protected val airColorTransform = ColorUtils.createTransform()

    init {
        setScale(scale)
    }

    protected open fun onLayoutReady() {
        // hook for subclasses, called on post-load
    }

    private fun runPostLoad() {
        onLayoutReady()
    }

    private fun disposeRooms() {
        for (room in rooms) {
            room.dispose()
        }
    }

    private fun applyBrightness(room: Room) {
        // Threshold is 0.7 - r * 0.3, worked in double because 0.3 is a double literal. With
        // nextFloat in [0, 1) it falls in (0.4, 0.7]; for example r = 0.5 gives 0.55.
        room.layout.setThreshold((0.7f - RandomSource.Default.nextFloat() * 0.3).toFloat())
    }

    /**
     * Secondary rooms take their times from offsetX and offsetY, which stay NaN unless the caller
     * sets them; only the threshold is random.
     */
    private fun copyRoomLayout(room: Room) {
        val layout = room.layout
        applyBrightness(room)

        layout.timeWake = room.offsetX
        layout.timeSleep = room.offsetY
    }

    protected open fun placeRoomRandomly(room: Room) {
        val layout = room.layout
        layout.timeWake = randomFloat(smallOffset) % 24
        layout.timeSleep = randomFloat(largeOffset) % 24
        // About 5% of rooms get sleepDisabled, so they do not follow the sleep time.
        layout.sleepDisabled = RandomSource.Default.nextFloat() < .05f
    }

    private fun refreshRooms() {
        val time = getContext().getDay().getLocalTime()
        // Skips the refresh when the local time has not changed, so random rooms are not re-rolled
        // on every call; update and onReset zero lastUpdateTime to get past this check.
        if (TimeUtils.compare(lastUpdateTime, time) == 0) return
        lastUpdateTime = time

        weather = getContext().getDay().getWeatherState()

        for (room in rooms) {

            // Rooms of any other type are reported through severe and left unchanged.
            when (room.type) {
                Room.TYPE_SECONDARY -> copyRoomLayout(room)
                Room.TYPE_RANDOM -> updateRoom(room)
                else -> severe("Unexpected room type: ${room.type}")
            }
        }
    }

    private fun updateRoom(room: Room) {
        applyBrightness(room)
        placeRoomRandomly(room)
    }

    private fun refreshAll() {
        refreshRooms()
        updateLighting()
    }

    private fun updateLighting() {
        // Both transforms are filled before any child reads them, and onLightingUpdated runs last,
        // so a subclass sees the final values.
        getContext().updateColorTransform(colorTransform, getDistance())
        getContext().updateColorTransform(airColorTransform, getDistance(), "light")
        val isNight = getContext().daylight.isNight()
        val awningObject = getContainer().getChildByNameOrNull("awning")
        if (awningObject != null) {
            (awningObject as DisplayObjectContainer).setInteractive(false)
            // The cast assumes the "awning" child is a container.
            awningObject.setColorTransform(colorTransform)
        }
        val neonObject = getContainer().getChildByNameOrNull("neon")
        if (neonObject != null) {
            applyNeonTransform(neonObject, colorTransform, airColorTransform, isNight)
        }
        val nightIllumination = getContainer().getChildByNameOrNull("nightIllumination")
        if (nightIllumination != null) {
            // Night illumination is visible only at night and gets the air transform only then; by
            // day it keeps whatever transform it last had.
            nightIllumination.setVisible(isNight)
            if (isNight) {
                nightIllumination.setColorTransform(airColorTransform)
            }
        }
        applyBodyColor(colorTransform, airColorTransform)

        val snowObject = snowObject
        if (snowObject != null) {
            // Snow shows only in winter, but its own "snow" transform is recomputed in every
            // season.
            snowObject.setVisible(getSeasonId() == "winter")
            val snowColorTransform = snowObject.requestColorTransform()
            getContext().updateColorTransform(snowColorTransform, getDistance(), "snow")
            snowObject.applyColorTransform()
        }
        onLightingUpdated(colorTransform, airColorTransform, isNight)
    }

    protected open fun onLightingUpdated(ct: FloatArray, airCt: FloatArray, isNight: Boolean) {
        // override it to update other lighting above the ones updated in this class

    }

    override fun onDispose() {
        disposeRooms()
    }

    override fun onPostLoad() {
        runPostLoad()
    }

    /**
     * Applies the day or night color transform to a neon object.
     */
    protected fun applyNeonTransform(neon: DisplayObject, ct: FloatArray?, airCt: FloatArray?, isNight: Boolean) {
        // A neon container with children switches between its "day" and "night" children and
        // returns; the transform-copy path below is for a plain neon object only.
        if (neon is DisplayObjectContainer && neon.getChildren().size != 0) {
            val dayObject = neon.getChildByName("day")
            dayObject.setVisible(!isNight)
            if (dayObject.isVisible()) {
                dayObject.setColorTransform(ct)
            }
            val nightObject = neon.getChildByName("night")
            nightObject.setVisible(isNight)
            if (nightObject.isVisible()) {
                nightObject.setColorTransform(airCt)
            }
            return
        }
        // a plain object gets the transform copied into it
        val neonColorTransform = neon.requestColorTransform()
        val source = if (isNight) airCt else ct
        // Copies the chosen transform into the neon's own transform; checkNotNull throws
        // IllegalStateException if the chosen one is null.
        ColorUtils.copy(checkNotNull(source), neonColorTransform)
        neon.applyColorTransform()
    }

    override fun update(delta: LandscapeContextDelta) {
        if (delta.all) {
            // A location change zeroes lastUpdateTime, so the refresh runs even when the new local
            // time equals the old one.
            if (delta.moment?.location?.changed == true) {
                lastUpdateTime = 0L
            }
            refreshAll()
            return
        }
        // Partial deltas refresh only the part that changed: time updates the rooms and light
        // updates the colors.
        if (delta.time) {
            refreshRooms()
        }
        if (delta.light) {
            updateLighting()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        for (room in rooms) {
            // Each room passes the flag on as visibility to its child objects.
            room.active = visible
        }
    }

    /**
     * Makes the room [name], lighting the window of that name.
     */
    fun createRoom(name: String): Room = Room(this, Room.TYPE_RANDOM).also {
        // Room's init has already called addRoom, so only the name and the window link are added
        // here.
        it.name = name
        connect(it, name)
    }

    /**
     * The room [name], made when the house has none by that name.
     */
    fun getRoom(name: String): Room = rooms.find { it.name == name } ?: createRoom(name)

    /**
     * Lights the window [name] with [room]'s light.
     */
    fun connect(room: Room, name: String) {
        // addChild sets the link's visibility to match room.active at once.
        room.addChild(RoomLink(room, name))
    }

    fun addRoom(room: Room) {
        // A new room starts active only if the house is enabled at that moment.
        room.active = isEnabled()
        rooms.add(room)
    }

    protected fun attachContainer(container: DisplayObjectContainer) {
        // Null when there is no "rooms_light" child; the cast assumes a container when there is
        // one.
        this.roomsLayer = container.getChildByNameOrNull("rooms_light") as DisplayObjectContainer?
        setSnowObject(container.getChildByNameOrNull("snow"))
        // Rooms are loaded before updateLighting, so their objects are loaded when the first
        // transforms reach them.
        for (room in rooms) {
            room.load()
        }
        updateLighting()
    }

    protected fun deactivateRooms() {
        roomsLayer = null
        for (room in rooms) {
            room.unload()
        }
    }

    override fun onHide() {
        deactivateRooms()
    }

    override fun isEnabled(): Boolean = super.isEnabled()

    val weatherData: Moment
        get() = getContext().model.moment

    override fun onReset() {
        attachContainer(getContainer())
        // Forces the next time delta to re-roll the rooms after the container is reattached.
        lastUpdateTime = 0L
    }

    protected fun setSnowObject(e: DisplayObject?) {
        if (snowObject == e) return
        snowObject = e
    }

    fun applyBodyColor(ct: FloatArray, airCt: FloatArray) {
        val body = getContainer().getChildByNameOrNull("body")
        // Without a "body" child the method returns before the loop, and the rooms receive no
        // transforms.
        if (body == null) return
        body.setColorTransform(ct)

        for (room in rooms) {
            room.applyColorTransform(ct, airCt)
        }
    }
}
