package app.tablet

import app.preload.SettingsModel
import app.ui.ControlManager
import app.landscape.tasks.Landscape
import app.geolocation.LocationInfo
import yo.lib.mp.model.landscape.LandscapeInfo
import app.ui.scheme.BaseScreen
import rs.core.event.Signal
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion
import location.Location
import rs.core.time.Moment
import text.FontStyle
import weather.CurrentWeather
import yo.core.location.LocationKeys
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/*
 * What the small HUD controls (location, live, home and precipitation buttons) read from their
 * screen, control manager, location and weather, under the names they use.
 */

fun BaseScreen.getViewMode(): Int = displayMode

fun BaseScreen.getScreen(): MainScreen = screen

fun BaseScreen.getModel(): SettingsModel = settingsModel

val SettingsModel.location: Location
    get() = dataModel

fun SettingsModel.getWeather() = dataModel.weather

private val screensBySettings = WeakHashMap<SettingsModel, WeakReference<BaseScreen>>()

/**
 * Remembers which screen shows the settings model, for [getMoment].
 */
internal fun registerSettings(view: BaseScreen) {
    synchronized(screensBySettings) { screensBySettings[view.settingsModel] = WeakReference(view) }
}

/**
 * The moment of the window whose screen shows this model.
 */
fun SettingsModel.getMoment(): Moment {
    val view = synchronized(screensBySettings) { screensBySettings[this]?.get() }
    return checkNotNull(view) { "No screen shows this settings model" }.window.momentController.moment
}

/**
 * The location is the home location.
 */
val Location.isHome: Boolean
    get() = LocationKeys.isHome(locationId)

/**
 * A colour of the control manager's scheme (0xRRGGBB); white when the scheme has none.
 */
fun ControlManager.getColor(key: String): Int {
    getSettings()?.colors?.get(key)?.let { return it }
    val property = getIntProperty(key)
    return if (property == -1) 0xffffff else property
}

/**
 * An alpha of the control manager's properties; 1 when it has none.
 */
fun ControlManager.getAlpha(key: String): Float = getFloatProperty(key)

fun ControlManager.getFonts(): FontStyles = FontStyles(densityScale)

fun FontStyles.getTitleStyle(): FontStyle = primaryStyle

fun FontStyles.getSubtitleStyle(): FontStyle = secondaryStyle

fun FontStyles.getLargeFont(): FontStyle = primaryStyle

fun FontStyles.getSmallFont(): FontStyle = secondaryStyle

/**
 * The current weather as the HUD reads it.
 */
val CurrentWeather.weather: CurrentConditions
    get() = CurrentConditions(this)

class CurrentConditions(private val current: CurrentWeather) {
    val precipitation: PrecipitationInfo
        get() = PrecipitationInfo(current)
}

/**
 * The chance of precipitation now (0..1) and its kind from the temperature: "snow" at or below 0°,
 * "snowAndRain" up to 2°, otherwise (or without a temperature) "rain".
 */
class PrecipitationInfo(private val current: CurrentWeather) {
    fun hasChance(): Boolean = current.precipitationChance.isProvided()

    val chance: Float
        get() = current.precipitationChance.value

    val mode: String
        get() {
            val t = current.temperature.value
            return when {
                t.isNaN() -> "rain"
                t <= 0f -> "snow"
                t <= 2f -> "snowAndRain"
                else -> "rain"
            }
        }
}

/**
 * Lays the button out again for its location.
 */
fun LocationButton.update() = refreshLayout()

private val liveAnchors = WeakHashMap<LiveButtonController, Float>()

/**
 * The x the LIVE button hangs from: the left screen edge, or the right one in right-to-left
 * layouts.
 */
fun LiveButtonController.setAnchorX(x: Float) {
    synchronized(liveAnchors) { liveAnchors[this] = x }
    setOffsetX(x)
}

/**
 * Places the LIVE button again from its anchor, after its size may have changed.
 */
fun LiveButtonController.layout() {
    val x = synchronized(liveAnchors) { liveAnchors[this] } ?: return
    setOffsetX(Float.NaN)
    setOffsetX(x)
}

fun LiveButtonController.updatePosition() = layout()

fun LiveButtonController.update() = refresh()

/**
 * What the layout places and puts on the stage: the row holding the LIVE button.
 */
val LiveButtonController.button
    get() = container

/**
 * The LIVE button is slid out (the time is live already).
 */
fun LiveButtonController.isCollapsed(): Boolean = !leftAligned

val PrecipitationChanceView.panel
    get() = getChanceContainer()

fun PrecipitationChanceView.dispose() = removeListener()

/**
 * The info of the location the weather is shown for, or null before one is selected.
 */
fun Location.getResolvedInfo(): LocationInfo? = findInfo()

/**
 * The second line under a location's name: its region and country.
 */
fun LocationInfo.getDescription(): String? = parentName.takeIf { it.isNotEmpty() && it != name }

/**
 * No location is selected.
 */
fun Location.isUndefined(): Boolean = getId() == null

fun TextureAtlas.getTexture(name: String): TextureRegion = requireRegion(name)

fun <T> Signal.addListener(listener: (T) -> Unit) = add(listener)

/**
 * The landscape's content changed.
 */
val Landscape.onContentChange: Signal
    get() = onChange

/**
 * The landscape started or stopped playing.
 */
val Landscape.onStateChange: Signal
    get() = onPlayChange

/**
 * The landscape is set up and playing, so its content is on show.
 */
fun Landscape.isContentShown(): Boolean = isInitialized && isPlay

/**
 * The HUD text styles of the control manager.
 */
fun ControlManager.getTheme(): FontStyles = getFonts()

/**
 * Adds a listener that takes no value.
 */
fun Signal.add(listener: () -> Unit) = addListener(listener)

/**
 * Moves the button to [y] (animated after the first placement).
 */
fun LocationButton.alignTo(y: Float) = animateY(y)

fun LocationButton.updateLayout() = refreshLayout()

/**
 * The info of the landscape; throws before it is set.
 */
val Landscape.landscapeInfo: LandscapeInfo
    get() = checkNotNull(info) { "Landscape has no info" }
