package app.tablet

import app.landscape.LandscapeStage
import app.preload.SettingsModel
import app.ui.ControlManager
import app.ui.scheme.BaseScreen
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import rs.core.event.Signal
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.ui.UiContainer
import state.StateModel
import weather.CurrentWeatherController
import weather.CurrentWeatherPanel
import yo.lib.mp.gl.core.YoStage

/*
 * What the HUD controls read from their screen, stage and control manager under the names they use.
 */

/**
 * The screen's context: its settings model, which holds the location.
 */
fun BaseScreen.getContext(): SettingsModel = settingsModel

val BaseScreen.context: SettingsModel
    @JvmName("contextValue") get() = getContext()

fun BaseScreen.getStage(): YoStage = stage

/**
 * The window's display mode (2 and 3 are the reduced modes that hide the landscape buttons).
 */
fun BaseScreen.getMode(): Int = displayMode

val BaseScreen.mode: Int
    @JvmName("modeValue") get() = getMode()

val BaseScreen.displayScale: Int
    get() = getMode()

private val screenSettingsByScreen = WeakHashMap<BaseScreen, ScreenSettings>()

/**
 * The screen's system insets and its settings page.
 */
val BaseScreen.screenSettings: ScreenSettings
    get() = synchronized(screenSettingsByScreen) {
        screenSettingsByScreen.getOrPut(this) { ScreenSettings(this) }
    }

/**
 * What the window reports about the screen around the HUD: the heights of the system bars over
 * the top ([topInset], stage units) and the bottom ([bottomInset], pixels) of the screen. Setting
 * either lays the HUD out again.
 */
class ScreenSettings(screen: BaseScreen) {
    private val screenRef = WeakReference(screen)

    var topInset = 0f
        set(value) {
            if (field == value) return
            field = value
            relayout()
        }

    var bottomInset = 0
        set(value) {
            if (field == value) return
            field = value
            relayout()
        }

    private fun relayout() {
        screenRef.get()?.let { it.screen.invalidate() }
    }

    /**
     * Opens the screen where the user reports the weather.
     */
    fun open() {
        screenRef.get()?.let { it.getNavigator().openReportWeather() }
    }
}

/**
 * A round button's skin in the screen's style: the stage's control colour at its control alpha.
 */
val MainScreen.skin: AlphaSkin
    get() = AlphaSkin().apply {
        setColorKey("backgroundColor")
        setAlphaKey("backgroundAlpha")
    }

/**
 * The current weather panel of the screen's forecast panel.
 */
val LicenseInfoPanel.weatherPanel: CurrentWeatherPanel
    get() = getOrCreateView()

val LicenseInfoPanel.panel: CurrentWeatherPanel
    get() = weatherPanel

val LicenseInfoPanel.weatherController: CurrentWeatherController
    get() = weatherPanel.controller

val LicenseInfoPanel.model: CurrentWeatherController
    get() = weatherController

/**
 * The current weather panel the screen shows.
 */
val MainScreen.weatherView: CurrentWeatherPanel
    get() = forecastPanelController.weatherPanel

/**
 * Lays the alert button out (its alert dot follows its size).
 */
fun WarningButton.update() = validate()

fun WarningButton.updateLayout() = update()

private val requireKnownAlertFlags = WeakHashMap<WarningButton, Boolean>()

/**
 * Whether the button shows only for a known alert level; set through here, it is read back from
 * here.
 */
var WarningButton.myRequireKnownAlert: Boolean
    get() = synchronized(requireKnownAlertFlags) { requireKnownAlertFlags[this] ?: false }
    set(value) {
        synchronized(requireKnownAlertFlags) { requireKnownAlertFlags[this] = value }
        setRequireKnownAlert(value)
    }

/**
 * The debug panel, or null until it is first shown.
 */
val DebugPanelController.view: UiContainer?
    get() = panel

fun BaseScreen.getMetrics(): HudMetrics = HudMetrics(stage.getUiManager())

/**
 * Sizes of the HUD in stage units, from the control manager's density.
 */
class HudMetrics(private val uiManager: ControlManager) {
    /**
     * A round button's side: 24 density units.
     */
    fun getButtonSize(): Float = BUTTON_SIZE * uiManager.getDensity()

    companion object {
        const val BUTTON_SIZE = 24f
    }
}

fun Stage.getUiManager(): ControlManager = textureCache

val Stage.uiManager: ControlManager
    @JvmName("uiManagerValue") get() = getUiManager()

/**
 * Stage units per density-independent pixel.
 */
fun ControlManager.getDensity(): Float = densityScale

val ControlManager.dpiScale: Float
    get() = getDensity()

fun Stage.isLandscape(): Boolean = width > height

private val orientationSignals = WeakHashMap<Stage, OrientationWatcher>()

/**
 * Dispatches the stage when a size change turns it between portrait and landscape.
 */
val Stage.orientationChanged: Signal
    get() = synchronized(orientationSignals) {
        orientationSignals.getOrPut(this) { OrientationWatcher(this) }.signal
    }

private class OrientationWatcher(stage: Stage) {
    val signal = Signal()
    private var landscape = stage.isLandscape()

    init {
        stage.sizeChangedEvent.add { _: Any? ->
            val next = stage.isLandscape()
            if (next != landscape) {
                landscape = next
                signal.dispatch(stage)
            }
        }
    }
}

/**
 * The icons of the stage's UI atlas.
 */
fun LandscapeStage.getIcons(): IconSet = IconSet(checkNotNull((this as YoStage).root) { "UI atlas not loaded" })

/**
 * Looks icons up by name in a texture atlas; each lookup makes a new image.
 */
class IconSet(private val atlas: TextureAtlas) {
    /**
     * Throws when the atlas has no such icon.
     */
    fun get(name: String): TextureImage = atlas.requireImage(name)

    fun find(name: String): TextureImage? = atlas.findImage(name)

    fun getIcon(name: String): TextureImage = get(name)
}

private val clientItems = WeakHashMap<BaseScreen, ClientItem>()

/**
 * The screen's client item: the state its panels share across their views.
 */
val BaseScreen.clientItem: ClientItem
    get() = synchronized(clientItems) {
        clientItems.getOrPut(this) { ClientItem(settingsModel.clientItem, settingsModel) }
    }

/**
 * A client of the app's screens (the app window or a widget) by its id, with the model its panels
 * keep their state in and the context they read the location from.
 */
class ClientItem(val id: String, val panelContext: SettingsModel) {
    val model = ClientItemModel()
}

/**
 * The client item's shared panel state.
 */
class ClientItemModel {
    val state = StateModel()
}

/**
 * Adds a listener that is only told that the signal fired.
 */
fun Signal.subscribe(listener: () -> Unit) = addFunction(listener, false)

/**
 * The layer the window's toasts are shown on: its stage, above the HUD.
 */
val yo.lib.mp.window.YoWindow.toastLayer: rs.lib.mp.pixi.DisplayObjectContainer
    get() = glView.stage
