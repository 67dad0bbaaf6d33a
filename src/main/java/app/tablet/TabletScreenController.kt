/*
 * Lays out a tablet landscape screen: a full-width stack of panels at the top, two side columns
 * below it, then bottom bars, a picture, a loading indicator and the landscape viewport sized from
 * the space that is left. buildLayout creates the panels and attaches them to hud, scrollPanel and
 * the controller. afterPreload positions them each time it runs, from the screen size, insets, RTL
 * flag, compact state and landscape mode. doBeforeChildrenDispose disposes what buildLayout made
 * and unhooks its listeners. An options listener, attached and detached through
 * Platform.sysMessage().async, refreshes the debug flag and schedules a relayout on
 * threadController.
 */
package app.tablet

import features.FeatureToggles
import gesture.GestureHandler
import header.BottomPanel
import platform.BuildFlags
import platform.Platform
import header.HeaderPanel
import resource.ResourcePanel
import rs.core.event.EventListener
import rs.core.event.Signal
import app.ui.ControlManager
import app.ui.FocusManager
import app.ui.MapLayer
import app.ui.PictureView
import context.LandscapeContext
import location.Location
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.InsetBar
import rs.lib.mp.pixi.Rect
import locale.AppFlags
import app.ui.scheme.BaseScreen
import game.WeatherTile
import yo.lib.mp.window.YoWindow as AppWindow
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

/**
 * Panels, containers and the units sideUnit and baseUnit come from LandscapeHud; buildLayout
 * assigns the panel controllers that afterPreload and doBeforeChildrenDispose read.
 */
class TabletScreenController(view: BaseScreen) : LandscapeHud(view) {
    /**
     * When true, forces the compact layout; isCompactLayout ORs it with the stage's active state.
     */
    private var compactMode = false
    /**
     * One instance is kept so that attachOptionsListener and detachOptionsListener add and remove
     * the same object.
     */
    private val optionsListener = OptionsListener()

    private inner class OptionsListener : EventListener<Any?> {
        // Ignores events after disposal, refreshes the debug flag, and posts invalidateLayout to
        // threadController so the relayout runs as a queued task.
        override fun onEvent(e: Any?) {
            if (isDisposed) {
                return
            }
            updateDebugFlags()
            threadController.post {
                invalidateLayout()
            }
        }
    }

    /**
     * Takes the controller as a parameter because it runs later from an async block; the
     * isDisposed check keeps a controller disposed in the meantime from being subscribed again. It
     * refreshes the debug flag once so the overlay matches the options before the first change
     * event arrives.
     */
    private fun attachOptionsListener(controller: TabletScreenController) {
        if (controller.isDisposed) {
            return
        }
        controller.updateDebugFlags()
        YoModel.options.changed.add(controller.optionsListener)
    }

    /**
     * Counterpart of attachOptionsListener, posted from doBeforeChildrenDispose through the same
     * async queue.
     */
    private fun detachOptionsListener(controller: TabletScreenController) {
        YoModel.options.changed.remove(controller.optionsListener)
    }

    init {
        layoutMode = 1
    }

    /**
     * Compact hides the status-bar strip and the status panel, shows the panel header, and decides
     * whether the round and alert buttons are made.
     */
    private val isCompactLayout: Boolean get() {
        return requireStage().isActive || compactMode
    }

    /**
     * The window's display mode under the name this layout uses: 0 regular, 2 reduced.
     */
    private fun landscapeMode(): Int = viewMode

    /**
     * Lays the screen out again on the next validation.
     */
    private fun invalidateLayout() = invalidate()

    /**
     * The options are read on the calling thread, and the hud update is posted; the posted block
     * checks isDisposed again because disposal can happen between posting and running.
     */
    private fun updateDebugFlags() {
        val debugEnabled = AppOptions.isDebugOverlayEnabled() || BuildFlags.isDev || BuildFlags.isTest
        threadController.post {
            if (isDisposed) {
                return@post
            }
            hud.setDebugEnabled(debugEnabled)
        }
    }

    /**
     * Runs only if isInitialized, so only what buildLayout created is torn down. Listeners that
     * buildLayout added (layoutListener, safeInsetsHandler, visibilityListener) are removed from
     * their emitters before or while those emitters are disposed, so that no callback reaches this
     * controller afterwards.
     */
    override fun doBeforeChildrenDispose() {
        if (isInitialized) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            precipitationChanceController.panel.onResize.remove(this.layoutListener)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.dispose()
            actionsContainer.onResize.remove(this.layoutListener)
            // roundButton is created lazily in afterPreload; its tap listener is removed and the
            // field cleared before the other buttons are disposed.
            roundButton?.let { button ->
                button.clickEvent.remove(this.tapListener)
                roundButton = null
            }
            reportWeatherButton.dispose()
            radarButton.dispose()
            landscapeButton.dispose()
            landscapeActionGameButton.dispose()
            statusPanel?.let {
                it.motionDispatcher.disconnect(this.safeInsetsHandler)
                it.dispose()
                statusPanel = null
            }
            // The detach is posted asynchronously, like the attach at the end of buildLayout.
            Platform.sysMessage().async {
                detachOptionsListener(this@TabletScreenController)
            }
            fullScreenAlertButton.onVisibleChange.unsubscribe(this.visibilityListener)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * The order of the addChild calls sets drawing order: timeBarContainer, header and scrollPanel
     * inside hud; weather panel, radar panel, sun bar, status panel and actions container inside
     * scrollPanel; leftContainer and bottomContainer on the controller itself.
     */
    override fun buildLayout() {
        header = BottomPanel(view.context)
        topBar = StateListener()
        bottomFrame = InsetBar().apply {
            name = "bottomBar"
        }
        forecastPanelController = LicenseInfoPanel(view)
        timeBarController = ToolbarPanel(view)
        timeIndicatorController = Navigator(this)
        val res = view.app.resources()
        inspectorFolderController = DisplayController(
            this,
            ResourcePanel(res).apply {
                fixed = true
                isInteractive = true
            },
            HeaderPanel(res)
        )
        infoFlowController = LayoutController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceView(this)
        precipitationChanceController.panel.onResize.add(this.layoutListener)
        landscapeViewButtonsController = HeaderBar(this)
        alarmPromptController = GestureHandler(this)
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(scrollPanel)
        // The weather panel is linked to the radar panel before either is put into scrollPanel.
        forecastPanelController.weatherPanel.setRadarPanel(timeBarController.radarPanel)
        scrollPanel.addChild(forecastPanelController.weatherPanel)
        scrollPanel.addChild(timeBarController.radarPanel)
        scrollPanel.addChild(timeIndicatorController.sunBar)
        // The status panel's width is 100 units times the texture scale; a scale of 2 gives 200
        // pixels.
        val density = requireStage().textureCache.scale
        statusPanel = LocationButton(view).apply {
            setColorKey("color")
            setAlphaKey("alpha")
            maxWidth = 100 * density
            motionDispatcher.connect(safeInsetsHandler)
            scrollPanel.addChild(this)
        }
        reportWeatherButton = ReportWeatherButton(view)
        radarButton = RadarButton(view)
        landscapeButton = NotificationBar(view)
        scrollPanel.addChild(actionsContainer)
        actionsContainer.onResize.add(layoutListener)
        // The full-screen alert button starts hidden and only shows for a known alert; its
        // visibility changes call visibilityListener.
        fullScreenAlertButton = WarningButton(view).apply {
            isVisible = false
            setRequireKnownAlert(true)
            onVisibleChange.connect(visibilityListener)
        }
        landscapeActionGameButton = LandscapeActionsButton(view)
        addChild(leftContainer)
        // SetHomeButton is added to the left container only on TV.
        if (FeatureToggles.isTv()) leftContainer.addChild(SetHomeButton(view))
        addChild(bottomContainer)
        // Registers the weather panel with the focus manager so focus navigation can reach it.
        stageConfig.focusChain.register(forecastPanelController.weatherPanel)
        hud.setExpanded(UiOptions.hud.isVisible)
        // The options listener is attached in a posted task; attachOptionsListener rechecks
        // disposal when the task runs.
        Platform.sysMessage().async {
            attachOptionsListener(this@TabletScreenController)
        }
    }

    override fun afterPreload() {
        super.afterPreload()
        val stage = checkNotNull(this.stage)
        val rightToLeftLayout = AppFlags.isRtl
        val textureScale = stage.textureCache.scale
        val hudExpanded = hud.isExpanded()
        val landscapeManifest = landscape.landscapeInfo.manifest
        val screenWidth = width
        val screenHeight = height
        // With a zero width or height it logs and returns before anything is moved, so the
        // previous positions stay.
        if (screenWidth == 0.0f || screenHeight == 0.0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=$screenWidth, stage.height=$screenHeight")
            return
        }
        val topInset = view.screenSettings.topInset
        // The root panel is only resized while it is attached.
        if (rootPanel.parent != null) {
            rootPanel.setSize(width, height)
        }
        val topBarElement = topBar
        // The status-bar strip shows only outside compact layout and with a nonzero top inset;
        // attachChild adds or removes it according to the boolean. With a top inset of 24 the
        // strip is width by 24 at the origin, and the stack starts at 24.
        val statusBarVisible = !isCompactLayout && topInset != 0.0f
        DisplayUtils.attachChild(hud, topBarElement, statusBarVisible)
        var bottomColumnLayoutY: Float
        if (statusBarVisible) {
            topBarElement.x = 0.0f
            topBarElement.y = 0.0f
            topBar.setSize(width, topInset)
            bottomColumnLayoutY = topInset
        } else {
            bottomColumnLayoutY = 0.0f
        }
        val panelHeaderElement = header
        // The header is given the inset height even when it is hidden.
        header.setPanelHeight(topInset)
        val showPanelHeader = isCompactLayout && landscapeMode() != 2
        panelHeaderElement.isVisible = showPanelHeader
        if (showPanelHeader) {
            panelHeaderElement.x = 0.0f
            panelHeaderElement.y = floor(bottomColumnLayoutY)
            // With a top inset of 24 and a scale of 2 the header is floor(24 + 128) = 152 tall,
            // and the stack moves down by the header's resulting height.
            val panelHeaderHeight = floor(topInset + 64.0 * textureScale).toFloat()
            panelHeaderElement.setSize(screenWidth, panelHeaderHeight)
            bottomColumnLayoutY += panelHeaderElement.height
        }
        val forecastDisplay = forecastPanelController.weatherPanel
        // The forecast and radar panels appear in every landscape mode except 2.
        val showMainPanel = landscapeMode() != 2
        forecastDisplay.isVisible = showMainPanel
        if (showMainPanel) {
            forecastDisplay.isEnabled = isInteractiveAllowed()
            forecastPanelController.weatherController.setActive(stage.isActive)
            forecastDisplay.width = screenWidth
            // The width is set before validate so the panel measures its height for that width,
            // and that height is then added to the stack.
            forecastDisplay.validate()
            forecastDisplay.x = 0.0f
            forecastDisplay.y = floor(bottomColumnLayoutY)
            bottomColumnLayoutY += forecastDisplay.height
        }
        val radarDisplay = timeBarController.radarPanel
        val showTimeBar = landscapeMode() != 2
        radarDisplay.isVisible = showTimeBar
        if (showTimeBar) {
            radarDisplay.isEnabled = isInteractiveAllowed()
            radarDisplay.width = screenWidth
            radarDisplay.validate()
            radarDisplay.x = 0.0f
            radarDisplay.y = floor(bottomColumnLayoutY)
            bottomColumnLayoutY += radarDisplay.height
        }
        // hasExtraTopSpace adds 90 scaled units, so a scale of 2 and a stack bottom of 300 give
        // 480. hud receives this value minus the top inset.
        val hudBottomSpace = if (BuildFlags.hasExtraTopSpace) {
            90 * textureScale + bottomColumnLayoutY
        } else {
            bottomColumnLayoutY
        }
        hud.setBottomSpace(hudBottomSpace - topInset)
        // The first column starts one baseUnit below the HUD space, truncated to an Int.
        var leftColumnY = (hudBottomSpace + baseUnit).toInt()
        width
        val sunInspector = inspectorFolderController.forecastPanel
        // The inspector is inserted into scrollPanel only once, at the index that timeBarContainer
        // holds in hud.
        if (sunInspector.parent == null) {
            val hudChildIndex = hud.children.indexOf(timeBarContainer)
            DisplayUtils.attachChildAt(scrollPanel, sunInspector, true, hudChildIndex)
        }
        // A pending reset clears the inspector before it is measured.
        if (resetPending) {
            sunInspector.reset()
        }
        sunInspector.isVisible = true
        sunInspector.isEnabled = isInteractiveAllowed()
        // The inspector's content shows only when the hud is expanded and the inspector option is
        // on.
        val expandSunInspector = hudExpanded && UiOptions.Hud.inspector.isVisible
        inspectorFolderController.inspector.setInspectorVisible(expandSunInspector)
        sunInspector.width = screenWidth
        sunInspector.setHorizontalPadding(sideUnit.toInt())
        sunInspector.validate()
        sunInspector.x = 0.0f
        // The inspector is placed from the stack bottom, not from hudBottomSpace, so the extra top
        // space moves only the first column.
        sunInspector.y = baseUnit + bottomColumnLayoutY
        var contentBottomY = sunInspector.y + sunInspector.height
        var rightColumnY: Int
        // In LTR the right column starts below the inspector; in RTL the right column takes the
        // earlier start and the left column goes below the inspector. With a stack bottom of 300,
        // a baseUnit of 10 and an inspector height of 200, the inspector spans 310 to 510, so the
        // column below it starts at 520.
        if (rightToLeftLayout) {
            rightColumnY = leftColumnY
            leftColumnY = (baseUnit + contentBottomY).toInt()
        } else {
            rightColumnY = (baseUnit + contentBottomY).toInt()
        }
        inspectorFolderController.forecastPanel.titleBar.x
        // A collapsed hud drops the inspector from contentBottomY, so the sun bar and later panels
        // decide the hud height.
        if (!hudExpanded) {
            contentBottomY = 0.0f
        }
        val sunBar = timeIndicatorController.sunBar
        sunBar.isVisible = true
        sunBar.isEnabled = isInteractiveAllowed()
        sunBar.validate()
        sunBar.x = floor(sideUnit)
        // The sun bar shares the inspector's top, and the column on its side (left in LTR)
        // restarts one baseUnit below it.
        val sunBarTop = floor(baseUnit + bottomColumnLayoutY)
        sunBar.y = sunBarTop
        val sunBarBottom = sunBarTop + sunBar.height
        if (rightToLeftLayout) {
            rightColumnY = (baseUnit + sunBarBottom).toInt()
        } else {
            leftColumnY = (baseUnit + sunBarBottom).toInt()
        }
        if (sunBarBottom > contentBottomY) {
            contentBottomY = sunBarBottom
        }
        sunBar.x
        sunBar.width
        // The status panel goes one sideUnit right of the sun bar at the same y, and its height is
        // matched to the sun bar after sunBar.updateLayout.
        val sunBarRight = sunBar.x + sunBar.width + sideUnit
        val statusBarY = sunBar.y
        val hideLocationStatus = isCompactLayout
        val locationStatus = statusPanel
        if (locationStatus != null) {
            locationStatus.isVisible = !hideLocationStatus
            if (!hideLocationStatus) {
                locationStatus.isEnabled = isInteractiveAllowed()
                locationStatus.validate()
                locationStatus.x = floor(sunBarRight)
                locationStatus.y = statusBarY
                sunBar.updateLayout()
                locationStatus.height = sunBar.height
                locationStatus.alignTo(statusBarY)
                // Using max, the taller of the sun bar and the status panel decides where that
                // column continues.
                val locationStatusBottom = statusBarY + (locationStatus.height + baseUnit)
                if (rightToLeftLayout) {
                    rightColumnY = max(rightColumnY, locationStatusBottom.toInt())
                } else {
                    leftColumnY = max(leftColumnY, locationStatusBottom.toInt())
                }
                locationStatus.updateLayout()
                val lastHudX = locationStatus.x
                val lastHudWidth = locationStatus.width
            }
        }
        val hudColumnContainerElement = radarPanelContainer.view
        if (hudColumnContainerElement.parent == null) {
            scrollPanel.addChild(hudColumnContainerElement)
        }
        // Half the screen width; it is also the horizontal centre for the picture further down.
        val centerAlign = screenWidth / 2.0f
        // Next to the sun bar when the inspector title bar reaches this height, otherwise centered
        val futureHudX = if (bottomColumnLayoutY < sunInspector.titleBar.y + sunInspector.titleBar.height + baseUnit) {
            (timeIndicatorController.sunBarHolder.x + timeIndicatorController.sunBarHolder.width + sideUnit + sunInspector.titleBar.x - sideUnit) / 2.0f
        } else {
            centerAlign
        }
        radarPanelContainer.setPosition(floor(futureHudX), floor(bottomColumnLayoutY))
        actionsContainer.isEnabled = isInteractiveAllowed()
        // The round button is created on the first non-compact layout using createRoundButton(1),
        // then kept and only hidden while the layout is compact.
        val compact = isCompactLayout
        val hasLandscapeButtons = !compact
        var button = roundButton
        if (!compact && button == null) {
            roundButton = createRoundButton(1)
            button = checkNotNull(roundButton)
        }
        if (button != null) {
            button.isVisible = hasLandscapeButtons
        }
        val reportButton = reportWeatherButton
        // The report, radar and notification buttons are added to the actions container only once
        // they are visible; one that becomes visible later is added at a later layout, after the
        // ones already there.
        if (reportButton.isVisible && reportButton.parent == null) {
            actionsContainer.addChild(reportButton)
        }
        // The alert button is created unless the layout is compact with the hud expanded;
        // attachChildAt inserts it at the report button's index or removes it.
        val shouldCreateAlertButton = !(isCompactLayout && hudExpanded)
        if (shouldCreateAlertButton && alertButton == null) {
            alertButton = WarningButton(view)
        }
        val existingAlertButton = alertButton
        if (existingAlertButton != null) {
            val reportButtonIndex = actionsContainer.children.indexOf(reportWeatherButton)
            DisplayUtils.attachChildAt(actionsContainer, existingAlertButton, shouldCreateAlertButton, reportButtonIndex)
        }
        val radar = radarButton
        if (radar.isVisible && radar.parent == null) {
            actionsContainer.addChild(radar)
        }
        val actionsButton = landscapeActionGameButton
        // The actions button shows only if the landscape manifest has actions, but it is added to
        // the container in either case.
        actionsButton.isVisible = landscapeManifest.actions != null
        if (actionsButton.parent == null) {
            actionsContainer.addChild(actionsButton)
        }
        val notificationButton = landscapeButton
        if (notificationButton.isVisible && notificationButton.parent == null) {
            actionsContainer.addChild(notificationButton)
        }
        val displayProgress = actionsContainer
        // The actions container shows only if it has children, the landscape mode is 0, view.mode
        // is not 2 and the hud is expanded. It goes on the sun bar's column and pushes that column
        // down.
        val showProgress = !actionsContainer.children.isEmpty() && landscapeMode() == 0 && view.mode != 2 && hud.isExpanded()
        displayProgress.isVisible = showProgress
        if (showProgress) {
            displayProgress.validate()
            displayProgress.x = sideUnit
            displayProgress.y = if (rightToLeftLayout) {
                rightColumnY.toFloat()
            } else {
                leftColumnY.toFloat()
            }
            val actionsContainerBottom = displayProgress.y + displayProgress.height + baseUnit
            if (rightToLeftLayout) {
                rightColumnY = actionsContainerBottom.toInt()
            } else {
                leftColumnY = actionsContainerBottom.toInt()
            }
            if (actionsContainerBottom > contentBottomY) {
                contentBottomY = actionsContainerBottom
            }
        }
        val horizontalMargin = sideUnit
        val leftDisplay = liveButtonController.button
        // The live button is anchored to the right edge in RTL and the left edge otherwise. Its y
        // is taken from leftColumnY, and infoColumnY continues one baseUnit below it.
        liveButtonController.update()
        if (leftDisplay.parent == null) {
            scrollPanel.addChild(leftDisplay)
        }
        leftDisplay.validate()
        liveButtonController.setAnchorX(if (rightToLeftLayout) {
            width
        } else {
            0.0f
        })
        liveButtonController.updatePosition()
        leftDisplay.y = leftColumnY.toFloat()
        var infoColumnY = (leftDisplay.y + (leftDisplay.height + baseUnit)).toInt()
        val rightColumnTop = rightColumnY.toFloat()
        if (rightColumnTop > contentBottomY) {
            contentBottomY = rightColumnTop
        }
        val leftContainerView = leftContainer
        // The left container goes at the right column's top when the live button is collapsed,
        // otherwise below the live button.
        val rightContainerY = if (liveButtonController.isCollapsed()) {
            rightColumnTop
        } else {
            infoColumnY.toFloat()
        }
        if (!leftContainer.children.isEmpty()) {
            leftContainerView.validate()
            leftContainerView.x = if (rightToLeftLayout) {
                width - leftContainerView.width - sideUnit
            } else {
                horizontalMargin
            }
            leftContainerView.y = rightContainerY
            val rightContainerHeight = leftContainerView.height
        }
        val rightColumnView = precipitationChanceController.panel
        // The precipitation panel sits at the right column's top, flush right in LTR and flush
        // left in RTL; in RTL it also pushes infoColumnY below itself.
        if (rightColumnView.isVisible) {
            rightColumnView.isEnabled = isInteractiveAllowed()
            if (rightColumnView.parent == null) {
                scrollPanel.addChild(rightColumnView)
            }
            rightColumnView.validate()
            if (rightToLeftLayout) {
                rightColumnView.x = sideUnit
            } else {
                rightColumnView.x = width - sideUnit - rightColumnView.width
            }
            rightColumnView.y = rightColumnTop
            val rightColumnBottom = rightColumnView.y + rightColumnView.height + baseUnit
            if (rightToLeftLayout) {
                infoColumnY = rightColumnBottom.toInt()
            }
            if (rightColumnBottom > contentBottomY) {
                contentBottomY = rightColumnBottom
            }
        }
        // Full-screen alerts are enabled only while the hud is collapsed and the alert is minor. A
        // visible button is right-aligned at contentBottomY and extends contentBottomY.
        // updateLayout runs before positioning so its width is known, and again after.
        fullScreenAlertButton.setAlertsEnabled(!hudExpanded && fullScreenAlertButton.isMinorAlert())
        val alertButton = fullScreenAlertButton
        val alertVisible = alertButton.isVisible
        DisplayUtils.attachChild(scrollPanel, alertButton, true)
        if (alertVisible) {
            alertButton.updateLayout()
            alertButton.x = width - alertButton.width - sideUnit
            alertButton.y = contentBottomY
            alertButton.updateLayout()
            contentBottomY = alertButton.y + alertButton.height
        }
        val infoFlowPanel = landscapeViewButtonsController.panel
        // The panel slides between a shown x and a hidden x just off screen: minus its width in
        // LTR, the screen width in RTL. For a panel 300 wide the hidden x is -300.
        if (landscapeViewButtonsController.isPanelVisible()) {
            if (infoFlowPanel.parent == null) {
                scrollPanel.addChild(infoFlowPanel)
            }
            infoFlowPanel.validate()
            landscapeViewButtonsController.setShownX((if (rightToLeftLayout) {
                width - infoFlowPanel.width - sideUnit
            } else {
                horizontalMargin
            }).toInt())
            landscapeViewButtonsController.setHiddenX((if (rightToLeftLayout) {
                width
            } else {
                -infoFlowPanel.width
            }).toInt())
            val infoFlowTop = infoColumnY.toFloat()
            infoFlowPanel.y = infoFlowTop
            infoColumnY = (infoFlowTop + infoFlowPanel.height + baseUnit).toInt()
            val infoPanelBottom = infoColumnY.toFloat()
            if (infoPanelBottom > contentBottomY) {
                contentBottomY = infoPanelBottom
            }
        }
        // Content under the stack starts one baseUnit below it; the same value is given to layoutY
        // and to the info flow view's top.
        val mainContentLayoutY = bottomColumnLayoutY + baseUnit
        this.layoutY = mainContentLayoutY
        val underlayDisplay = infoFlowController.view
        if (underlayDisplay.parent == null) {
            scrollPanel.addChild(underlayDisplay)
        }
        underlayDisplay.isVisible = isInteractiveAllowed()
        infoFlowController.setTop(mainContentLayoutY)
        infoFlowController.view.height
        // overlayBottom starts at the inspector's bottom, grows by the banner and then by the nano
        // monitor, and the picture is placed below it.
        var overlayBottom = sunInspector.y + sunInspector.height
        val copyrightPanel = overlayPanel.banner
        if (copyrightPanel != null && copyrightPanel.isVisible) {
            copyrightPanel.x = 0.0f
            copyrightPanel.y = overlayBottom
            copyrightPanel.width = width
            overlayBottom += copyrightPanel.height + baseUnit
        }
        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
        val nanoMonitor = nanoMonitorView
        if (nanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            nanoMonitor.validate()
            // The nano monitor sits at whichever is lower: one baseUnit under infoColumnY or half
            // the screen. With infoColumnY 400, baseUnit 10 and a screen 1000 tall it sits at 500.
            overlayBottom = max(infoColumnY + baseUnit, screenHeight / 2.0f)
            nanoMonitor.y = overlayBottom
        }
        // The hud is the screen's width and contentBottomY tall.
        hud.setSize(screenWidth, contentBottomY)
        val alertProvider = landscapeView().alerts().source()
        val usingExternalCopyrightBar = landscapeManifest.toOverlayCopyrightBar && (alertProvider == null || alertProvider is WeatherTile)
        // Shown only when the option is on, the app is not premium, the build is neither dev nor
        // test, and the landscape mode is 0.
        copyrightBar.isVisible = UiOptions.toShowCopyrightBar && !AppOptions.isPremium() && !BuildFlags.isDev && !BuildFlags.isTest && landscapeMode() == 0
        copyrightBar.setOverlayMode(true)
        val configBottomInset = view.screenSettings.bottomInset
        val showBottomFrameElement = configBottomInset != 0 && landscapeMode() == 0 && !YoModel.licenseManager.isFree
        DisplayUtils.attachChild(this, bottomFrame, showBottomFrameElement)
        var bottomOffset: Float
        if (showBottomFrameElement) {
            val bottomFrameAlpha = if (usingExternalCopyrightBar) {
                copyrightBar.backgroundAlpha
            } else {
                1.0f
            }
            val frame = bottomFrame
            frame.x = 0.0f
            bottomOffset = configBottomInset.toFloat()
            frame.y = screenHeight - bottomOffset
            frame.setSize(width, bottomOffset)
            frame.alpha = bottomFrameAlpha
            frame.color = 0
        } else {
            bottomOffset = 0.0f
        }
        val copyright = copyrightBar
        if (copyrightBar.isVisible) {
            // An overlaid bar is 60 scaled units tall, otherwise 24, but bottomOffset grows by 24
            // scaled units in both cases; at a scale of 2 an overlaid bar is 120 tall while the
            // offset grows by 48.
            val copyrightHeight = 24 * textureScale
            copyright.height = if (usingExternalCopyrightBar) {
                60 * textureScale
            } else {
                copyrightHeight
            }
            if (copyright.parent == null) {
                addChild(copyright)
            }
            copyright.isEnabled = isInteractiveAllowed()
            copyright.width = screenWidth
            copyright.validate()
            copyright.x = 0.0f
            copyright.y = floor(screenHeight - copyright.height - bottomOffset)
            bottomOffset += copyrightHeight
        }
        // The space reserved at the bottom is bottomOffset plus backgroundBottom().
        val foregroundBackgroundOffset = bottomOffset + backgroundBottom()
        if (backBar.hasPicture()) {
            val pictureView = backBar.picture
            if (pictureView.isVisible) {
                if (pictureView.parent == null) {
                    addChild(pictureView)
                }
                if (pictureView.isVisible) {
                    pictureView.validate()
                    val pictureViewX = floor(centerAlign - pictureView.width / 2.0f)
                    // A quarter of the free space below the overlays, but not closer than one unit
                    val pictureViewY = (screenHeight - foregroundBackgroundOffset - overlayBottom - pictureView.height) * 1 / 4.0f + overlayBottom
                    val minPictureY = overlayBottom + baseUnit
                    // With a screen 1000 tall, an offset of 100, overlayBottom 500 and a picture
                    // 100 tall: (1000 - 100 - 500 - 100) / 4 + 500 = 575, which is above the 510
                    // minimum, so 575 is used.
                    val pictureTop = if (pictureViewY <= minPictureY) {
                        minPictureY
                    } else {
                        pictureViewY
                    }
                    pictureView.x = pictureViewX
                    pictureView.y = floor(pictureTop)
                }
            } else {
                pictureView.parent?.removeChild(pictureView)
            }
        }
        val progressIndicatorFlagVisible = AppOptions.progressIndicator().isEnabled
        // The loading indicator shows only with its option enabled and the window in REGULAR mode;
        // start is called only when it is first attached.
        val makeProgressIndicatorVisible = progressIndicatorFlagVisible && landscapeView().mode() == AppWindow.Mode.REGULAR
        val loadingIndicator1 = loadingIndicator()
        if (makeProgressIndicatorVisible && loadingIndicator1.parent == null) {
            this.addChild(loadingIndicator1)
            loadingIndicator().start()
        }
        loadingIndicator1.isVisible = makeProgressIndicatorVisible
        if (makeProgressIndicatorVisible) {
            loadingIndicator1.validate()
            // The indicator's bottom edge sits on top of the reserved bottom space.
            loadingIndicator1.y = 0 + height - foregroundBackgroundOffset - loadingIndicator1.height
        }

        val yHelper = 0 + screenHeight - foregroundBackgroundOffset
        // The bottom container sits one baseUnit above the reserved space and spans the width
        // minus a sideUnit on each side.
        if (!bottomContainer.children.isEmpty()) {
            bottomContainer.validate()
            bottomContainer.y = yHelper - (bottomContainer.height + baseUnit)
            bottomContainer.x = sideUnit
            bottomContainer.width = screenWidth - sideUnit * 2
        }
        val viewport = viewportController().viewport()
        val context = viewport.context
        // The same scaled value is passed as a Float and as a truncated Int.
        val reservedHeight = 219 * textureScale
        context.setReservedHeight(reservedHeight)
        context.setReservedPixels(reservedHeight.toInt())
        // In landscape mode 0 the landscape height excludes the reserved bottom space; other modes
        // use the full screen height.
        val outColor = if (landscapeMode() == 0) {
            screenHeight - foregroundBackgroundOffset
        } else {
            screenHeight
        }
        viewport.setVisibleHeight((screenHeight - foregroundBackgroundOffset).toInt())
        viewport.setFrame(0.0f, 0.0f, screenWidth, (if (usingExternalCopyrightBar) {
            screenHeight
        } else {
            outColor
        }))
        viewport.setClipRect(Rect(0.0f, 0.0f, viewport.width, viewport.height))
        // The overlay, if any, gets the same width and height as the landscape area.
        game?.setBounds(0.0f, 0.0f, screenWidth, outColor)
    }

    // The parts of the screen under the names this layout uses.

    /**
     * The button that reloads a missing weather, centred over the top panels.
     */
    private val radarPanelContainer: RefreshSwitchController
        get() = refreshSwitchController

    /**
     * What lies under the inspector: an optional banner, laid out across the screen.
     */
    private val overlayPanel = OverlayPanel()

    /**
     * Holds only the optional banner; while the banner is null, overlayBottom stays at the
     * inspector's bottom.
     */
    private class OverlayPanel {
        /**
         * The banner shown under the inspector; null while there is none.
         */
        var banner: PictureView? = null
    }

    /**
     * The view laid over the landscape (a weather map), if any.
     */
    private val game: LandscapeOverlay?
        get() = landscapeOverlay

    /**
     * A new stateless wrapper is made on each call; it reads the window and the main controller
     * when asked.
     */
    private fun landscapeView(): LandscapeView = LandscapeView()

    /**
     * The landscape as the window shows it: its mode and what is laid over it.
     */
    private inner class LandscapeView {
        // afterPreload compares this with REGULAR to decide on the loading indicator.
        fun mode(): AppWindow.Mode = view.window.mode

        // Returns a fresh wrapper over the main controller's active overlay.
        fun alerts(): OverlaySource = OverlaySource()
    }

    private inner class OverlaySource {
        /**
         * The view laid over the landscape; null without one.
         */
        fun source(): Any? = mainController.overlayController.activeOverlay
    }

    /**
     * The landscape's context, which keeps how much of the view the HUD covers at the bottom.
     */
    private val LandscapeViewport.context: LandscapeContext
        get() = this@TabletScreenController.viewport.context

    /**
     * The data the screen's panels show: its location.
     */
    private val BaseScreen.app: ScreenData
        get() = ScreenData(settingsModel.dataModel)

    /**
     * Wraps a location so the panels built in buildLayout can be given it through resources().
     */
    private class ScreenData(private val location: Location) {
        fun resources(): Location = location
    }
}

/**
 * The texture cache scale, which multiplies every fixed size in afterPreload.
 */
private val ControlManager.scale: Float
    get() = getScale()

private val ControlManager.focusChain: FocusManager
    get() = getFocusManager()

/**
 * Puts the control in the focus order.
 */
private fun FocusManager.register(control: PictureView) = registerControl(control, true)

private val RefreshSwitchController.view: MapLayer
    get() = button

/**
 * Places the button centred on [x], [y] being the top of the panels it sits over.
 */
private fun RefreshSwitchController.setPosition(x: Float, y: Float) = layout(x.toInt(), y)

private fun LandscapeOverlay.setBounds(x: Float, y: Float, width: Float, height: Float) =
    setViewport(x, y, width, height)

/**
 * The widest the status panel gets; the button is given that width.
 */
private var LocationButton.maxWidth: Float
    get() = getExplicitWidth()
    set(value) = setWidth(value)

/**
 * Two connect overloads, one for EventListener objects and one for lambdas; both add to the
 * signal.
 */
private fun Signal.connect(listener: EventListener<*>) = add(listener)

private fun Signal.connect(listener: (Any?) -> Unit) = add(listener)

/**
 * Removes whatever object was passed to connect.
 */
private fun Signal.disconnect(listener: Any) = remove(listener)
