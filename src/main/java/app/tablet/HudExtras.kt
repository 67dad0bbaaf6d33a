package app.tablet

import app.preload.SettingsModel
import app.ui.ControlManager
import app.landscape.tasks.Landscape
import rs.core.event.Signal
import app.ui.FocusManager
import color.ColorUtils
import app.ui.MapLayer
import app.ui.PictureView
import app.ui.scheme.BaseScreen
import locale.AppFlags
import location.Location
import rs.lib.mp.pixi.Quad
import text.FontStyle
import text.TextField

/*
 * The smaller HUD parts of the screens and what they read from the screen, under the names they use.
 */

val BaseScreen.settings: SettingsModel
    get() = settingsModel

/**
 * The system bar insets of the window (see [ScreenSettings]).
 */
val BaseScreen.windowInsets: ScreenSettings
    get() = screenSettings

/**
 * Whether the location is ready to show: its info is known and its current weather loaded.
 */
class LocationState(private val location: Location) {
    fun isReady(): Boolean = location.findInfo() != null && location.weather.current.record != null
}

val Location.state: LocationState
    get() = LocationState(this)

/**
 * The HUD text styles of a control manager: titles and, for the reduced HUD, smaller text.
 */
class FontStyles(density: Float) {
    val primaryStyle = FontStyle(18f * density)
    val secondaryStyle = FontStyle(14f * density)
}

val ControlManager.fontStyles: FontStyles?
    get() = FontStyles(densityScale)

/**
 * The message in the middle of the screen: shown while the selected location has no current
 * weather.
 */
class MessageController(private val screen: MainScreen) {
    val messageView = MapLayer().apply {
        name = "message"
        isInteractive = false
    }

    val picture: MapLayer
        get() = messageView

    fun hasMessage(): Boolean {
        val location = screen.view.settingsModel.dataModel
        val missing = location.findInfo() != null && location.weather.current.record == null
        messageView.isVisible = missing
        if (missing) messageView.label.setText(AppFlags.translate("Weather is not available"))
        return missing
    }

    fun hasPicture(): Boolean = hasMessage()
}

/**
 * A thin bar at the bottom of the landscape that pulses while the location's weather is loading.
 */
class LoadingIndicator(private val screen: MainScreen) : PictureView() {
    private val bar = Quad().apply { color = 0xffffff }
    private var started = false
    private val tickListener: (Any?) -> Unit = { invalidate() }

    init {
        name = "loadingIndicator"
        addChild(bar)
    }

    fun start() {
        if (started) return
        started = true
        requireStage().getControlManager().getTickEvent().add(tickListener)
    }

    fun stop() {
        if (!started) return
        started = false
        stage?.getControlManager()?.getTickEvent()?.remove(tickListener)
    }

    override fun doLayout() {
        val loading = screen.view.settingsModel.dataModel.weather.current.record == null
        val w = screen.width
        val h = HEIGHT * (stage?.getControlManager()?.getScale() ?: 1f)
        bar.isVisible = loading
        val phase = (System.currentTimeMillis() % PERIOD_MS) / PERIOD_MS.toFloat()
        bar.alpha = 0.3f + 0.7f * (if (phase < 0.5f) phase * 2f else (1f - phase) * 2f)
        bar.setSize(w, h)
        setMeasuredSize(w, h)
    }

    override fun doStageRemoved() {
        stop()
        super.doStageRemoved()
    }

    companion object {
        const val HEIGHT = 3f
        const val PERIOD_MS = 1000L
    }
}

/**
 * The side drawer of the menu: how far down it starts and how wide it is.
 */
class DrawerController {
    var topInset = 0f
        private set
    var panelWidth = 0
        private set

    fun setTopInset(value: Float) {
        topInset = value
    }

    fun setPanelWidth(value: Int) {
        panelWidth = value
    }
}

/**
 * The debug monitor: used and maximum Java heap, in MB.
 */
class NanoMonitor : PictureView() {
    private val label = TextField(FontStyle(12f))

    init {
        name = "nanoMonitor"
        addChild(label)
    }

    override fun doLayout() {
        val rt = Runtime.getRuntime()
        val used = (rt.totalMemory() - rt.freeMemory()) / MB
        label.setText("heap ${used}/${rt.maxMemory() / MB} MB")
        label.validate()
        setMeasuredSize(label.getWidth(), label.getHeight())
    }

    companion object {
        const val MB = 1024 * 1024
    }
}

/**
 * The shade strip over the bottom of the landscape, under the bottom controls.
 */
class ShadeStrip : Quad() {
    init {
        name = "bottomShade"
        alpha = 0.5f
    }

    fun resize(width: Int, height: Int) = setSize(width.toFloat(), height.toFloat())
}

/**
 * What overlays the landscape: [activeOverlay] is the screen's landscape overlay, if any. The state
 * controller is active while the moment shows a chosen time instead of following the clock.
 */
class MainController(private val screen: MainScreen) {
    val stateController = StateController()
    val overlayController = OverlayController()
    private val rewardedVideoManagerHolder by lazy { RewardedVideoManager(screen) }

    /**
     * Offers the user rewarded videos on this screen.
     */
    fun getRewardedVideoManager(): RewardedVideoManager = rewardedVideoManagerHolder

    inner class StateController {
        fun isActive(): Boolean = !screen.view.window.momentController.moment.isLive()
    }

    inner class OverlayController {
        val activeOverlay: Any?
            get() = screen.landscapeOverlay
    }
}

/**
 * A view over the landscape that follows the landscape's frame.
 */
open class LandscapeOverlay : PictureView() {
    fun setViewport(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        setSize(width, height)
    }
}

/**
 * Focuses the control unless another one already holds the focus.
 */
fun FocusManager.setInitialFocus(control: PictureView) {
    if (getFocusedControl() == null) setFocusedControl(control)
}

/**
 * Paints the transform in the colour (0xRRGGBB) at the given alpha.
 */
fun ColorUtils.setColor(transform: FloatArray, color: Int, alpha: Float): FloatArray {
    colorToTransform(color, transform)
    transform[3] = alpha
    return transform
}

/**
 * Adds a listener that takes no value.
 */
fun Signal.addListener(listener: () -> Unit) = addFunction(listener, false)

/**
 * The time bar of the screen.
 */
fun BaseScreen.getTimeBar(): ToolbarPanel = screen.timeBarController

/**
 * The landscape on show in the screen.
 */
fun BaseScreen.getLandscape(): Landscape = screen.landscape
