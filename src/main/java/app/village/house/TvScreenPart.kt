/*
 * Handles the TV screen as a room object. At load it shows one named child of the house
 * container's "tv_screen" node as the channel, or shows none. On about 70% of loads the channel is
 * a weighted pick over five names. It listens to the room layout's change event from construction
 * until dispose, and its on flag triggers a redraw only when the value changes.
 */
package app.village.house

import geom.Point

import house.rooms.Room
import house.rooms.RoomObject
import input.TapDispatcher
import kotlin.random.Random
import random.weightedIndex
import rs.core.p
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TapEvent

class TvScreenPart(room: Room) : RoomObject(room) {
    /**
     * Sized by the SHOW_COUNT ordinal, so it holds one weight per real channel, indexed like
     * channels.
     */
    private val levels = FloatArray(Channel.SHOW_COUNT.ordinal)
    private val tapDispatcher = TapDispatcher()
    private val tapListener = TvTapListener()
    private var screen: DisplayObject? = null
    private var on = false

    class TvTapListener :
        TapDispatcher.Listener() {
        override fun onTap(e: TapEvent) {
            p("Door.onTap()")
        }
    }

    private val houseRoot: DisplayObjectContainer
        get() = (room.house as VillageHousePart).getContainer()

    private fun getScreen(): DisplayObjectContainer = houseRoot.getChildByName("tv_screen") as DisplayObjectContainer

    private fun onRoomLightSwitch(e: Any?) {
        redraw()
        updateLayout()
    }

    private fun pickChannel(): String {
        levels[Channel.NEWS.ordinal] = 0.4f
        levels[Channel.MOVIE.ordinal] = 0.2f
        levels[Channel.FOOTBALL.ordinal] = 0.2f
        levels[Channel.NOISE.ordinal] = 0.05f
        levels[Channel.PAUSE.ordinal] = 0.05f
        // Weights are 0.4, 0.2, 0.2, 0.05 and 0.05 in enum order. The returned index maps straight
        // into channels, so the two orders must match.
        val i = weightedIndex(levels)
        return channels[i]
    }

    init {
        room.layout.onChange.add(::onRoomLightSwitch)
    }

    private fun redraw() {
    }

    override fun updateLayout() {
    }

    private fun showChannel(name: String?) {
        val es = getScreen().children
        for (e in es) {
            // Only the child whose name equals the channel stays visible; with null, every named
            // child is hidden.
            e.setVisible(name == e.name)
        }
    }

    override fun onLoad() {
        super.onLoad()
        redraw()
        // Above 0.3 means a channel is shown on roughly 70% of loads.
        if (Random.nextFloat() > 0.3f) {
            showChannel(pickChannel())
        } else {
            showChannel(null)
        }
    }

    override fun dispose() {
        if (screen != null) {
            tapDispatcher.dispose()
        }
        // Pairs with the subscription made in init.
        room.layout.onChange.unsubscribe(::onRoomLightSwitch)
        super.dispose()
    }

    var isOn: Boolean
        get() = on
        set(value) {
            // Setting the same value is a no-op and skips the redraw.
            if (on == value) return
            on = value
            redraw()
        }

    companion object {
        enum class Channel {
            NEWS,
            MOVIE,
            FOOTBALL,
            NOISE,
            PAUSE,
            SHOW_COUNT,
            ;
        }

        private val channels = arrayOf("news", "movie", "football", "noise", "pause")
    }

    /**
     * Where the house door is in the world (x, z): at the house actor's place.
     */
    val worldPositionXZ: Point
        get() {
            // The cast throws if the room's house is not a HouseLandscape.
            val actor = (room.house as HouseLandscape).house
            return Point(actor.worldX, actor.worldZ)
        }
}
