/*
 * Configures a spine tractor actor and keeps it cycling between idle waits and trailer runs.
 * runIdleScript starts a TimerScript with a random delay. When that timer finishes uncancelled,
 * eventListener calls scheduleScript, which either waits again or loads assets and runs a
 * TrailerScript. When a script ends uncancelled, doScriptFinish starts a fresh idle timer, and a
 * cancelled script starts neither path. Skin and light state live in fields and are pushed into
 * the spine skeleton by updateSkin and updateLightSlots.
 */
package village.tractor

import app.actions.ArenaActor
import platform.BuildFlags
import app.location.LocationData.LocationType
import village.VillageArena
import script.Script
import app.script.TimerScript
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.EventListener
import rs.lib.mp.pixi.StationItem
import rs.lib.mp.spine.CppSpineCompositeSkin

class Tractor(private val arena3: VillageArena) : ArenaActor(arena3) {

    private var animation = "default"
    private var tractorSkin = "tractor/blue"
    private var driverSkin = "man/blue"
    private var lightsOn = true

    private val eventListener = object : EventListener<Script> {
        override fun onEvent(value: Script) {
            if (value.isCancelled) return
            scheduleScript()
        }
    }

    init {
        setDefaultAnimationName("default")
        setName("tractor")
        setLevelId("tractor")
        setActorId("tractor")
        setJsons(arrayOf("tractor.skel"))
        setDefaultDirection(2)
        setScale(0.17f)
        setSpeedFactor(1f)
        setAcceleration(600f)
        setMaxSpeed(1f)
        setDepthFactor(1f)
        setPathFactor(1f)
    }

    /**
     * Measures bounds in a fixed pose: lights off, the default animation applied and updated at
     * time 0, then the track cleared and the box scaled by the actor scale. The lights stay off
     * afterwards, because lightsOn is not restored.
     */
    override fun computeBounds(): StationItem {
        this.setLightsOn(false)
        getSpine().getState().setAnimation(0, "default", true)
        this.updateLightSlots()
        getSpine().update(0f)
        val bounds = getSpine().getBounds(0)
        getSpine().getState().clearTrack(0)
        getSpine().getState().setEmptyAnimations(0f)
        return bounds.scaled(this.getScale())
    }

    override fun getDirectionName(): String = animation

    override fun updateShadow() {
        getSpine().setSlotColor4("shadow_tractor", getArena().getShadowColor())
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        runIdleScript()
    }

    override fun onSkinUpdate() = updateSkin()

    fun isLightsOn(): Boolean = lightsOn

    fun getDriverSkin(): String = driverSkin

    /**
     * Does nothing once disposed, so a late caller cannot start a timer on a dead actor.
     */
    fun scheduleNextScript() {
        if (isDisposed()) return
        runIdleScript()
    }

    /**
     * Writes the same attachment choice into every slot of LIGHT_SLOTS: the light line when
     * lightsOn is true, otherwise the empty name.
     */
    fun updateLightSlots() {
        for (slot in LIGHT_SLOTS) {
            getSpine().setAttachment(slot, if (lightsOn) "Light_2/light_line" else "")
        }
    }

    fun setLightsOn(on: Boolean) {
        // Returns early when the value is unchanged, so the slots are only rewritten on a real
        // toggle.
        if (this.lightsOn == on) return
        this.lightsOn = on
        this.updateLightSlots()
    }

    fun setDriverSkin(value: String) {
        // The composite skin is rebuilt only when the driver skin actually changes.
        if (this.driverSkin == value) return
        this.driverSkin = value
        this.updateSkin()
    }

    fun setAnimation2(value: String) {
        this.animation = value
    }

    private fun scheduleScript() {
        if (isDisposed()) return
        if (BuildFlags.isTestRun) return
        // A ROAD level id on the horse means another idle wait instead of a trailer run.
        if (this.arena3.getHorse().getLevelId() == LocationType.ROAD) {
            runIdleScript()
            return
        }
        // Runs after assets load; runTrailerScript picks direction 1 or 2 with equal odds before
        // starting the script.
        loadAsyncInternal { runTrailerScript(this) }
    }

    private fun runIdleScript() {
        if (isDisposed()) return
        // The delay is drawn from SCRIPT_DELAY, with both ends inclusive, and divided by the clock
        // speed; for example, a draw of 60000 at speed 2 gives 30000.
        val script = TimerScript((Random.nextLong(SCRIPT_DELAY) / BuildFlags.clock.getSpeed()).toLong())
        script.setTicker(getLandscape().getRenderer().ticker)
        script.onFinishSignal.add(this.eventListener)
        runScript(script)
    }

    /**
     * Builds one composite from the tractor skin, the driver skin and a dirt skin chosen by
     * season. requireNotNull throws IllegalArgumentException if the skeleton lacks any of the
     * three names.
     */
    private fun updateSkin() {
        val skeleton = getSpine().getSkeleton()
        val skin = CppSpineCompositeSkin("current")
        val skin1 = requireNotNull(skeleton.findSkin(this.tractorSkin))
        skin.addSkin(skin1)
        val skin2 = requireNotNull(skeleton.findSkin(this.driverSkin))
        skin.addSkin(skin2)
        val skin3 = requireNotNull(
            skeleton.findSkin(if (getLandscape().getContext().getSeasonInfo().getSeasonId() == "winter") "dirt/snow" else "dirt/summer")
        )
        skin.addSkin(skin3)
        applySkin(skin)
    }

    companion object {

        private val SCRIPT_DELAY = 30000L..1200000L
        private val TRACK_NAMES = arrayOf("default", "lights")
        val LIGHT_SLOTS = arrayOf("light_line2", "light_line")

        private fun runTrailerScript(tractor: Tractor) {
            tractor.setDirection(if (Random.nextFloat() < 0.5f) 1 else 2)
            tractor.runScript(TrailerScript())
        }

    }
}
