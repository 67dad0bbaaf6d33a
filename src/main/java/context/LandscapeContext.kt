package context

import sound.SoundManager

import app.landscape.LandscapeStage
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.task.Task
import rs.core.thread.ThreadController
import rs.core.time.Moment
import rs.lib.mp.pixi.Renderer
import sky.SkyColor
import yo.lib.mp.gl.landscape.context.ContextState
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.context.MomentDelta
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.moment.MomentModel

/**
 * What a landscape shows besides itself: the moment, season, light and wind, the egg hunt and the
 * features on. Changes collect in a delta until [apply], which tells [onChange] a [DeltaEvent]
 * holding a [LandscapeContextDelta]. Lives on the renderer's thread.
 */
class LandscapeContext(val renderer: Renderer, val dispatcher: ThreadController) {
    /**
     * Plays the landscape's sounds.
     */
    var soundManager: SoundManager? = null
        private set

    constructor(renderer: Renderer, dispatcher: ThreadController, soundManager: SoundManager) : this(renderer, dispatcher) {
        this.soundManager = soundManager
    }

    /**
     * Loads the sounds of the group [group] (the asset folder of that name) before they play.
     */
    fun loadSounds(group: String) {
        soundManager?.preload(group)
    }

    val onChange = Signal()

    lateinit var eggHunt: EggHuntModel

    val options = LandscapeOptions()

    /**
     * Set when the landscape of the window has loaded.
     */
    var landscapeReady = false

    /**
     * The info of the landscape shown in this context, while one is attached.
     */
    var info: LandscapeInfo? = null

    /**
     * What owns the context; a disposed host takes no landscape.
     */
    val host: Renderer
        get() = renderer

    val landscapeRepository: LandscapeRepository
        get() = landscapes()

    fun landscapes(): LandscapeRepository = LandscapeRepository

    private var uiTask: Task? = null

    /**
     * Ties the context to the load of the UI it draws with; the context is ready once it loaded.
     */
    fun attachUi(task: Task) {
        uiTask = task
    }

    val isReady: Boolean
        get() = uiTask?.isSuccess == true

    /**
     * The load of the UI the context draws with, shared by its landscapes; null before [attachUi].
     */
    fun getSharedUiTask(): Task? = uiTask

    val moment: Moment
        get() = renderer.momentController.moment

    /**
     * The moment, weather and sun the landscape shows.
     */
    val model: MomentModel
        get() = renderer.momentModel

    val sky: SkyColor by lazy { SkyColor(model) }

    /**
     * The weather of the shown location.
     */
    val weather: weather.LocationWeather
        get() = model.weather

    /**
     * Whether the landscape shows its drifting clouds; a change makes listeners read everything.
     */
    var cloudsEnabled = true
        set(value) {
            if (field == value) return
            field = value
            pending.all = true
        }

    fun areCloudsEnabled(): Boolean = cloudsEnabled

    val light = LandscapeLight()

    /**
     * The culture the landscape shows.
     */
    val locale = LandscapeLocale(this)

    private val dayValue by lazy { LandscapeDay(this) }

    /**
     * The shown day: its season, holiday, local time and weather; tells a change of them.
     */
    fun getDay(): LandscapeDay = dayValue

    /**
     * The day the context shows, as [getDay] gives it.
     */
    val day: LandscapeDay
        @JvmName("dayValue") get() = dayValue

    /**
     * Day or night, by the light.
     */
    val daylight: LandscapeDay
        get() = dayValue

    private val cultureValue by lazy { yo.lib.mp.gl.landscape.context.CultureController(this) }

    /**
     * The culture the landscape's content is styled for.
     */
    fun getCultureController(): yo.lib.mp.gl.landscape.context.CultureController = cultureValue

    /**
     * What the context shows now, read live: its readiness and light colour.
     */
    val state: ContextState by lazy { ContextState(this) }

    /**
     * One of [SEASONS].
     */
    var season: String = SUMMER
        set(value) {
            require(value in SEASONS) { "Unknown season $value" }
            if (field == value) return
            field = value
            pending.season = true
        }

    /**
     * Wind speed in m/s; its direction is the sign, positive to the right.
     */
    var windSpeed = 0f
        set(value) {
            if (field == value) return
            field = value
            pending.wind = true
        }

    private var reservedHeight = 0f
    private var reservedPixels = 0

    /**
     * The height at the bottom of the landscape's view that the screen keeps for its controls, in
     * stage units; landscape parts keep their content clear of it.
     */
    fun setReservedHeight(value: Float) {
        reservedHeight = value
    }

    fun getReservedHeight(): Float = reservedHeight

    /**
     * The same reserved height in whole pixels.
     */
    fun setReservedPixels(value: Int) {
        reservedPixels = value
    }

    fun getReservedPixels(): Int = reservedPixels

    private var pending = LandscapeContextDelta()

    /**
     * The landscape's rendering effects.
     */
    val effects = LandscapeEffects(this)

    /**
     * Weather values shown over the location's weather.
     */
    val weatherState = LandscapeWeatherState(this)

    /**
     * The colour the whole landscape is tinted by.
     */
    val tint = LandscapeTint(this)

    private var brightnessOverride = Float.NaN

    /**
     * A brightness shown instead of the moment's daylight; NaN returns to the daylight.
     */
    internal fun overrideBrightness(value: Float) {
        brightnessOverride = value
        updateLight()
        apply()
    }

    private val momentListener: (Any?) -> Unit = {
        pending.time = true
        pending.momentDelta = MomentDelta(timeChanged = true, liveChanged = false)
        updateLight()
        apply()
    }

    init {
        moment.onChange.add(momentListener)
        updateLight()
    }

    /**
     * Lights [transform] as an object [distance] meters away is lit, by the named light.
     */
    fun applyLight(transform: FloatArray, distance: Float, name: String?) {
        yo.lib.mp.gl.landscape.context.applyLight(this, transform, distance / FAR_DISTANCE_METERS, name)
    }

    fun getStage(): LandscapeStage = checkNotNull(renderer.stage) { "Renderer has no stage" } as LandscapeStage

    /**
     * What drives the landscape: its renderer, whose ticker tells the frames.
     */
    val engine: Renderer
        get() = renderer

    /**
     * The location the landscape shows.
     */
    fun getLocation(): location.Location = renderer.location

    /**
     * Whether the moment shown follows the clock.
     */
    fun isLive(): Boolean = moment.isLive()

    /**
     * Lights [transform] as an object [distance] meters away is lit.
     */
    fun computeColorTransform(transform: FloatArray, distance: Float) = applyLight(transform, distance, null)

    /**
     * Marks everything as changed, so the next [apply] makes listeners read the whole context.
     */
    fun invalidateAll() {
        pending.all = true
    }

    /**
     * Tells [onChange] what changed since the last call; nothing when nothing did.
     */
    fun apply() {
        dispatcher.checkThread()
        val delta = pending
        if (delta.isEmpty()) return
        pending = LandscapeContextDelta()
        onChange.dispatch(DeltaEvent("change", delta))
    }

    private fun updateLight() {
        val brightness = if (!brightnessOverride.isNaN()) brightnessOverride else LandscapeLight.brightnessAt(moment.getHour())
        if (light.brightness == brightness) return
        light.brightness = brightness
        pending.light = true
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        onChange.removeAll()
    }

    companion object {
        const val WINTER = "winter"
        const val SPRING = "spring"
        const val SUMMER = "summer"
        const val AUTUMN = "autumn"
        val SEASONS = arrayOf(WINTER, SPRING, SUMMER, AUTUMN)

        /**
         * The distance in meters at which the haze of the air is full.
         */
        private const val FAR_DISTANCE_METERS = 1000f
    }
}

/**
 * The daylight on the landscape: brightness from 0 (night) to 1 (full day).
 */
class LandscapeLight {
    var brightness = 1f
        @JvmName("brightnessValue") get
        internal set

    fun getBrightness(): Float = brightness

    companion object {
        private const val NIGHT = 0.1f

        /**
         * Full day from 7 to 19 h, night before 5 and after 21 h, a linear twilight between.
         */
        fun brightnessAt(hour: Float): Float = when {
            hour < 5f || hour >= 21f -> NIGHT
            hour < 7f -> NIGHT + (1f - NIGHT) * (hour - 5f) / 2f
            hour < 19f -> 1f
            else -> 1f - (1f - NIGHT) * (hour - 19f) / 2f
        }
    }
}

/**
 * The landscape options; [features] are switched on by number.
 */
class LandscapeOptions {
    val features = FeatureSet()
}

/**
 * Numbered features, each on or off.
 */
class FeatureSet {
    private val enabled = HashSet<Int>()

    fun isEnabled(feature: Int): Boolean = feature in enabled

    fun setEnabled(feature: Int, value: Boolean) {
        if (value) enabled.add(feature) else enabled.remove(feature)
    }
}
