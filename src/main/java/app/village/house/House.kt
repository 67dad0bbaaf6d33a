/*
 * Sets up the house actor: a Spine figure with four rooms whose parts follow each room's light,
 * plus a TV whose channel is picked at load. On load it applies a season-and-culture skin, enters
 * every room and subscribes to day and culture changes, which rebuild the skin; dispose stops the
 * rooms and unsubscribes. Taps go to room parts in order until one handles the tap. Each colour
 * pass refreshes the shared tint before the parts and the TV slot read it.
 */
package app.village.house

import app.actions.Arena
import app.actions.ArenaActor
import color.ColorUtils
import kotlin.random.Random
import random.WeightedRandom
import rs.lib.mp.pixi.TapEvent
import rs.lib.mp.spine.CppSpineCompositeSkin
import text.NumberedNames
import yo.lib.mp.gl.landscape.context.Culture
import yo.lib.mp.gl.landscape.context.CultureController

class House(
    arena: Arena,
) : ArenaActor(arena) {
    /**
     * Filled once in init. Its order sets tap priority in doTap.
     */
    private val rooms = ArrayList<HouseRoom>()

    fun rooms(): List<HouseRoom> = rooms

    /**
     * Recomputed in applyColorTransform2 and read by every part whose room light is on, and by the
     * TV slot while a channel is shown.
     */
    val tint = ColorUtils.createColorTransform()
    private var channel: String? = ""

    init {
        setName("house")
        setAssetDir("animation")
        setSpineName("house")
        setAtlasName("house")
        setSkeletonFiles(arrayOf("house.skel"))
        setInteractive(true)
        setScale(0.78124994f)
        // Room 0
        HouseRoom(this).apply {
            addPart(WindowSlotController(WINDOW_SLOTS[0]))
            rooms.add(this)
        }
        // Room 1
        HouseRoom(this).apply {
            addPart(WindowSlotController(WINDOW_SLOTS[1]))
            addPart(DoorBackPart())
            rooms.add(this)
        }
        // Room 2
        HouseRoom(this).apply {
            addPart(WindowSlotController(WINDOW_SLOTS[2]))
            rooms.add(this)
        }
        // Room 3
        HouseRoom(this).apply {
            addPart(WindowSlotController(WINDOW_SLOTS[3]))
            rooms.add(this)
        }
    }

    fun buildSkin(actor: ArenaActor): CppSpineCompositeSkin {
        // Western culture picks the "western" skin set; any other culture uses "russian".
        val extra = if (getLandscape().context.getCultureController().getCulture() == Culture.WEST) "western" else "russian"
        val season = context.getDay().getSeasonId()
        // Kennel uses the plain season folder, while the house adds the culture. For example,
        // western culture and season id s give "season_western/s" here and the composite name
        // "season_western/s,western".
        val seasonSkin =
            if (actor is Kennel) {
                "season/$season"
            } else {
                "season_$extra/$season"
            }
        val skelData = actor.getSpineObject().skeleton
        val compositeSkin = CppSpineCompositeSkin("$seasonSkin,$extra")
        // Both skins must exist in the skeleton data, or error() throws IllegalStateException.
        val ss = skelData.findSkin(seasonSkin) ?: error("Required value was null.")
        compositeSkin.addSkin(ss)
        val clothesSkin = skelData.findSkin(extra) ?: error("Required value was null.")
        compositeSkin.addSkin(clothesSkin)
        return compositeSkin
    }

    private fun onCultureChange(culture: CultureController) {
        refreshDoor()
    }

    private fun onDayChange() {
        refreshDoor()
    }

    private fun setChannel(channel: String?) {
        // Setting the current channel again does nothing, so the looping track is not restarted.
        if (this.channel == channel) return
        this.channel = channel
        getSpineObject().setAttachment("tv", channel ?: "")
        // The light slot and track 1 follow the TV. A channel shows the light and loops its
        // animation, while null blanks both slots and clears the track.
        getSpineObject().setAttachment("light", if (channel != null) "light" else "")
        if (channel != null) {
            setAnimation(
                1,
                "light",
                true,
            )
        } else {
            clearTrack(1)
        }
    }

    private fun refreshDoor() {
        setSkin(buildSkin(this))
        // The door slot is cleared after each skin rebuild. Bounds are then copied from the scaled
        // bounds so they match the new skin.
        getSpineObject().setAttachment("door", "")
        bounds.copyFrom(scaledBounds)
    }

    override fun doLoad() {
        setVisible(true)
        refreshDoor()
        // Rooms are entered before the day and culture listeners are added, so every part is
        // already subscribed and refreshed.
        for (r in rooms) {
            r.enter()
        }

        landscape.context.getDay().onChange.add(::onDayChange)
        landscape.context.getCultureController().getOnChange().add(::onCultureChange)
        // About 70% of loads turn the TV on with a weighted channel pick; the rest leave it off.
        setChannel(if (Random.nextFloat() < 0.7f) CHANNELS.pick() else null)
    }

    override fun doDispose() {
        // Listeners are only added in doLoad, so an unloaded house has nothing to stop or
        // unsubscribe.
        if (isLoaded()) {
            for (r in rooms) {
                r.update()
            }
            landscape.context.getDay().onChange.remove(::onDayChange)
            landscape.context.getCultureController().getOnChange().unsubscribe(::onCultureChange)
        }
    }

    override fun doTap(e: TapEvent) {
        for (r in rooms) {
            for (part in r.parts) {
                // The first part that returns true consumes the tap, and all later parts and rooms
                // are skipped.
                if (part.tap(e)) return
            }
        }
    }

    override fun applyColorTransform2() {
        // Depth is divided by focal length; for example, worldZ 500 with focal length 1000 gives
        // 0.5.
        val distanceToScreenCenter = worldZ / landscapeView.getCamera().focalLength
        context.updateColorTransform(tint, distanceToScreenCenter, "light")
        super.applyColorTransform2()
        // This runs after the tint update, so the parts apply the fresh value.
        for (r in rooms) {
            for (part in r.parts) {
                part.applySlotColor()
            }
        }
        getSpineObject().setSlotColorTransform("tv", if (channel != null) tint else null)
    }

    companion object {
        private val WINDOW_SLOTS = NumberedNames.create("window_", 4, 1)
        private val CHANNELS = WeightedRandom(0.4f to "news", 0.2f to "movie", 0.2f to "football", 0.05f to "noise", 0.05f to "pause")
    }
}
