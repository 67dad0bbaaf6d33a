package app.tablet

import app.landscape.tasks.Landscape
import app.preload.WindowPreloadTask
import app.ui.ControlManager
import app.ui.MapLayer
import app.ui.PictureView
import app.ui.scheme.BaseScreen
import app.ui.scheme.UiSchemeController
import gesture.GestureHandler
import landscape.actions.LandscapeActionsPanel
import header.BottomPanel
import layout.HorizontalLayout
import layout.VerticalLayout
import locale.AppFlags
import replay.ReplayController
import resources.AppResources
import rs.lib.mp.gl.ui.AlphaSkin
import yo.lib.mp.model.moment.MomentController
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapeNest
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/**
 * The top-level screen: the landscape viewport with the HUD laid out over it. [preload] puts the
 * preloaded landscape into the viewport and lets the subclass build its HUD controls
 * ([buildLayout]); the subclass places them in [doLayout].
 */
abstract class MainScreen(
    @get:JvmName("viewValue") val view: BaseScreen
) : PictureView() {
    /**
     * Holds the landscape; created by [preload].
     */
    lateinit var viewport: LandscapeNest
        private set

    /**
     * Requests from the window to pause the landscape; the landscape plays while there are none.
     */
    val pauseController = PauseController()

    /**
     * True once [preload] has built the HUD.
     */
    var isInitialized = false
        private set

    val landscape: Landscape
        get() = viewport.landscape

    /**
     * The display mode of the window: 0 is the regular HUD, 2 the reduced one (no header, panels
     * or actions).
     */
    val viewMode: Int
        get() = view.displayMode

    /**
     * The vertical gap between HUD controls: 8 dp.
     */
    val baseUnit: Float
        get() = 8f * requireStage().textureCache.densityScale

    /**
     * The margin between the HUD controls and the screen sides: 16 dp.
     */
    val sideUnit: Float
        get() = 16f * requireStage().textureCache.densityScale

    val sideMargin: Float
        get() = sideUnit

    init {
        name = "MainScreen"
        registerSettings(view)
        pauseController.onChange.add { _: Any? ->
            viewport.isPlay = !pauseController.isPaused()
            if (pauseController.isPaused()) {
                addChild(backdrop)
            } else if (backdrop.parent != null) {
                removeChild(backdrop)
            }
            invalidate()
        }
    }

    // The HUD parts; the subclass creates them in buildLayout() and places them in doLayout().

    /**
     * The layer the header, the panels and the scroll panel sit in.
     */
    val hud = HudLayer()

    /**
     * The HUD controls under the header; children of [hud].
     */
    val scrollPanel = DisplayObjectContainer().apply { name = "scrollPanel" }

    /**
     * The row of action buttons (alerts, radar, landscapes...).
     */
    val actionsContainer = HudContainer(HorizontalLayout()).apply { name = "actions" }

    /**
     * The column under the LIVE button; it holds the round menu button in layout mode 1.
     */
    val leftContainer = HudContainer(VerticalLayout()).apply { name = "leftContainer" }

    /**
     * The row above the bottom bars; it holds the round menu button in layout mode 2.
     */
    val bottomContainer = HudContainer(HorizontalLayout()).apply { name = "bottomContainer" }

    lateinit var header: BottomPanel
        @JvmName("headerValue") get

    /**
     * The strip over the status bar while the header does not cover it.
     */
    lateinit var topBar: StateListener

    var topPanel: StateListener
        get() = topBar
        set(value) { topBar = value }

    /**
     * The bar over the system navigation inset at the bottom.
     */
    lateinit var bottomPanel: Quad

    var bottomFrame: Quad
        get() = bottomPanel
        set(value) { bottomPanel = value }

    lateinit var forecastPanelController: LicenseInfoPanel
    lateinit var timeBarController: ToolbarPanel

    /**
     * The day navigator, which also takes the requests to open other screens.
     */
    lateinit var timeIndicatorController: Navigator
    lateinit var inspectorFolderController: DisplayController
    lateinit var infoFlowController: LayoutController
    lateinit var liveButtonController: LiveButtonController
    lateinit var precipitationChanceController: PrecipitationChanceView
    lateinit var landscapeViewButtonsController: HeaderBar
    lateinit var alarmPromptController: GestureHandler

    /**
     * Holds the children of the time bar, first in [hud].
     */
    lateinit var timeBarChildrenContainer: DisplayObjectContainer

    var timeBarContainer: DisplayObjectContainer
        get() = timeBarChildrenContainer
        set(value) { timeBarChildrenContainer = value }

    lateinit var landscapeButton: NotificationBar
    lateinit var reportWeatherButton: ReportWeatherButton
    lateinit var radarButton: RadarButton
    lateinit var landscapeActionGameButton: LandscapeActionsButton

    /**
     * The panel of the landscape's actions, which the navigator opens for [landscapeActionGameButton].
     */
    val landscapeActionsPanel by lazy { LandscapeActionsPanel(this) }

    /**
     * The alert button laid out under the right column.
     */
    lateinit var fullScreenAlertButton: WarningButton

    /**
     * The alert button of the actions row, created on the first layout that shows it.
     */
    var alertButton: WarningButton? = null

    /**
     * The location button next to the day navigator, created by the layout that first shows it.
     */
    var statusPanel: LocationButton? = null

    /**
     * The round menu button, created by [createMenuButton].
     */
    var roundButton: MapLayer? = null

    /**
     * 1 or 2: where [createMenuButton] puts the menu button (see there).
     */
    var layoutMode = 2

    /**
     * True from [preload] until the end of the first layout pass, so that pass resets the slider.
     */
    var started = false

    var resetPending: Boolean
        get() = started
        set(value) { started = value }

    /**
     * A tap on the location button asks the navigator for the location search.
     */
    val safeInsetsHandler: (Any?) -> Unit = { getNavigator().openLocationSearch() }

    /**
     * A tap on the round menu button asks the navigator for the menu.
     */
    val unsafeInsetsChangeListener: (Any?) -> Unit = { getNavigator().openMenu() }

    val tapListener: (Any?) -> Unit
        get() = unsafeInsetsChangeListener

    /**
     * Lays the screen out again when a part changes size or content.
     */
    val doLayoutListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (!isDisposed) invalidate()
        }
    }

    val layoutListener: EventListener<Any?>
        get() = doLayoutListener

    /**
     * The bottom bar shows only for a paid licence, so a licence change (on the main thread) lays
     * the screen out again.
     */
    private val licenseListener: (Any?) -> Unit = { threadController.post { if (!isDisposed) invalidate() } }

    /**
     * Lays the screen out again when the alert button shows or hides.
     */
    val updateHudLayer: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (!isDisposed) invalidate()
        }
    }

    val visibilityListener: EventListener<Any?>
        get() = updateHudLayer

    /**
     * The HUD controls take input only while the landscape plays (no dialog pauses it).
     */
    val isRegularLayout: Boolean
        get() = !pauseController.isPaused()

    fun isInteractiveAllowed(): Boolean = isRegularLayout

    /**
     * The number of open requests that hold the HUD (0 while it is regular).
     */
    fun getModalCount(): Int = if (pauseController.isPaused()) 1 else 0

    /**
     * The stage's control manager, which keeps the focus.
     */
    val stageConfig: ControlManager
        get() = requireStage().getControlManager()

    fun getNavigator(): Navigator = timeIndicatorController

    fun getHeader(): BottomPanel = header

    val copyrightBar = CopyrightBar(this)

    /**
     * The placeholder of the reduced HUD while the weather loads, created by the first layout that
     * needs it.
     */
    var sunriseBar: SunriseBar? = null

    val refreshSwitchController = RefreshSwitchController(this)

    val messageController = MessageController(this)

    val backBar: MessageController
        get() = messageController

    /**
     * The loading bar at the bottom of the landscape.
     */
    val eventBox = LoadingIndicator(this)

    fun loadingIndicator(): LoadingIndicator = eventBox

    val drawerController = DrawerController()

    val nanoMonitor = NanoMonitor()

    val nanoMonitorView: NanoMonitor
        get() = nanoMonitor

    val debugPanelController by lazy { DebugPanelController(view) }

    /**
     * Keeps the HUD colours (the control manager's properties) in step with the landscape's
     * weather and light; created by [preload].
     */
    var uiSchemeController: UiSchemeController? = null
        private set

    val mainController = MainController(this)

    /**
     * The view laid over the landscape (e.g. a weather map), following its frame; null without one.
     */
    var landscapeOverlay: LandscapeOverlay? = null

    /**
     * The landscape's frame on the screen.
     */
    val landscapeViewport = LandscapeViewport(this)

    val landscapeHost: LandscapeHost
        get() = LandscapeHost(landscapeViewport)

    fun viewportController(): LandscapeHost = landscapeHost

    /**
     * The shade over the bottom of the landscape, under the bottom controls.
     */
    val arrow = ShadeStrip()

    /**
     * Dims the whole screen while a dialog pauses it.
     */
    val backdrop = Quad().apply {
        name = "backdrop"
        color = 0
        alpha = 0.5f
    }

    val rootPanel: Quad
        get() = backdrop

    /**
     * The debug button of the actions row; it asks the navigator for the test screen.
     */
    val testButton: MapLayer by lazy {
        MapLayer().apply {
            name = "testButton"
            isInteractive = true
            label.setText("Test")
            onClick.add { _: Any? -> getNavigator().open("test") }
        }
    }

    /**
     * Space kept free under the bottom bars (0 unless a banner takes it).
     */
    var bottomOffset = 0f

    fun backgroundBottom(): Float = bottomOffset

    /**
     * Where the info column starts: the bottom of the top content.
     */
    var layoutY = 0f

    val topInfoY: Float
        get() = layoutY

    fun setTopContentBottom(value: Float) {
        layoutY = value
    }

    /**
     * The replay of the day's weather on this screen.
     */
    val replayController = ReplayController()

    private val weatherModel = WeatherModel()

    /**
     * The screen drives its own HUD: the controls reach the time bar and the models through it.
     */
    fun getController(): MainScreen = this

    val controller: MainScreen
        @JvmName("controllerValue") get() = this

    /**
     * The model of the location the screen shows.
     */
    val locationModel: app.preload.SettingsModel
        get() = view.settingsModel

    fun getWeatherService(): MainScreen = this

    fun getWeatherModel(): WeatherModel = weatherModel

    /**
     * The host of the landscape layer: the screen.
     */
    fun getLayoutHost(): MainScreen = this

    fun getLandscapeLayer(): LandscapeNest = viewport

    /**
     * The landscape container the HUD panels follow (its landscape and its switches).
     */
    fun getViewModel(): LandscapeNest = viewport

    /**
     * The screen's display settings: its window screen, whose mode (getMode) says how much HUD
     * shows.
     */
    fun getDisplaySettings(): BaseScreen = view

    /**
     * A new skin for a HUD button (a skin belongs to one button).
     */
    fun getButtonSkin(): AlphaSkin = AlphaSkin()

    /**
     * The time and replay models of the screen.
     */
    inner class WeatherModel {
        fun getTimeController(): MomentController = view.window.momentController

        fun getReplayController(): ReplayController = replayController
    }

    /**
     * Makes the round menu button: in layout mode 1 it goes into [leftContainer], otherwise into
     * [bottomContainer]. A tap on it opens the menu.
     */
    fun createMenuButton(mode: Int): MapLayer {
        val button = MapLayer()
        button.name = "menuButton"
        button.isInteractive = true
        button.setFocusable(true)
        button.label.setText(AppFlags.translate("Menu"))
        button.onClick.add(unsafeInsetsChangeListener)
        if (mode == 1) leftContainer.addChild(button) else bottomContainer.addChild(button)
        return button
    }

    fun createRoundButton(mode: Int): MapLayer = createMenuButton(mode)

    /**
     * Shows the landscape the preload task loaded and builds the HUD over it.
     */
    fun preload(task: WindowPreloadTask) {
        check(!isInitialized) { "MainScreen.preload() called twice" }
        view.stage.root?.let { AppResources.getInstance().setUiAtlas(it) }
        val nest = LandscapeNest(task.landscapeContext)
        nest.name = "viewport"
        viewport = nest
        addChildAt(nest, 0)
        nest.setLandscape(task.landscape)
        nest.isPlay = !pauseController.isPaused()
        uiSchemeController = UiSchemeController(view.stage.textureCache, nest).also { it.attach() }
        addChildAt(hud, 1)
        started = true
        YoModel.licenseManager.onChange.add(licenseListener)
        buildLayout()
        debugPanelController.enableDebugOptions()
        isInitialized = true
        invalidate()
    }

    /**
     * The stage size in whole pixels.
     */
    fun setSize(width: Int, height: Int) = setSize(width.toFloat(), height.toFloat())

    fun getView(): BaseScreen = view

    fun getScreenMode(): Int = viewMode

    /**
     * Lays the HUD out again on the next validation.
     */
    fun requestLayout() = invalidate()

    fun getEggHunt(): EggHuntModel = viewport.context.eggHunt

    /**
     * Creates the HUD controls; runs once, from [preload].
     */
    protected abstract fun buildLayout()

    override fun doLayout() {
        super.doLayout()
        if (isInitialized) afterPreload()
        if (started) threadController.post { started = false }
    }

    /**
     * The subclass's layout pass over the built HUD; every [doLayout] runs it once [preload] is
     * done.
     */
    protected open fun afterPreload() {}

    override fun doBeforeChildrenDispose() {
        if (isInitialized) viewport.stop()
        if (isInitialized) debugPanelController.disableDebugOptions()
        uiSchemeController?.detach()
        YoModel.licenseManager.onChange.remove(licenseListener)
        super.doBeforeChildrenDispose()
    }
}

/**
 * Where the controls of the screen's HUD lead.
 */
fun BaseScreen.getNavigator(): Navigator = screen.getNavigator()

/**
 * The landscape's frame under the names the screens use for it.
 */
class LandscapeHost(val viewport: LandscapeViewport) {
    fun viewport(): LandscapeViewport = viewport
}
