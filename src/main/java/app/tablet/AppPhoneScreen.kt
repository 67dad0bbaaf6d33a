/*
 * Lays out and tears down a phone-style main screen on top of its superclass. buildLayout creates
 * the header, the forecast and time bar panels, the time slider, the actions and other
 * controllers, and attaches their views to hud, scrollPanel and the screen. doLayout positions
 * them on every pass: it stacks the top rows with a running previousY, then fills two column
 * cursors, leftColumnY and rightColumnY. A bottom value tracks the lowest edge and finally sizes
 * the hud. Options changes are watched on the model thread, which recomputes debugMode there and
 * applies it to the hud through a task posted to threadController.
 */
package app.tablet

import app.ui.scheme.BaseScreen
import conditions.ConditionsModel
import locale.AppFlags
import features.FeatureToggles
import gesture.GestureHandler
import color.ColorUtils as ColorUtil
import header.BottomPanel
import header.HeaderPanel
import platform.BuildFlags
import platform.Platform
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SolidRect
import game.WeatherTile
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

/**
 * hud, scrollPanel, viewMode, baseUnit, sideUnit and the controller fields are not declared here,
 * so they come from the superclass; this class assigns and positions them.
 */
class AppPhoneScreen(view: BaseScreen) : MainScreen(view) {
    /**
     * A single listener instance is kept so that the object passed to onChange.add in
     * attachOptionsListener is the same one detachOptionsListener removes.
     */
    private val optionsListener = OptionsListener()
    /**
     * Starts true until refreshDebugState runs on the model thread. Layout passes before that show
     * debug UI whenever isRegularLayout holds, because updateDebugVisibility reads this field.
     */
    private var debugMode: Boolean = true

    /**
     * If the screen never initialized, the fields assigned in buildLayout may not exist, so only
     * the superclass teardown runs; otherwise every controller and button created in buildLayout
     * or doLayout is released first.
     */
    override fun doBeforeChildrenDispose() {
        if (!this.isInitialized) {
            super.doBeforeChildrenDispose()
            return
        }

        header.dispose()
        forecastPanelController.dispose()
        timeBarController.dispose()
        timeIndicatorController.dispose()

        inspectorFolderController.dispose()
        infoFlowController.dispose()
        liveButtonController.dispose()

        // Removes doLayoutListener from the same two containers buildLayout added it to, so
        // content changes after disposal no longer trigger layout.
        precipitationChanceController.getChanceContainer().onContentChange.remove(doLayoutListener)
        precipitationChanceController.removeListener()
        landscapeViewButtonsController.dispose()
        actionsContainer.onContentChange.remove(doLayoutListener)
        landscapeButton.dispose()
        landscapeActionGameButton.dispose()
        reportWeatherButton.dispose()
        radarButton.dispose()

        // statusPanel is created lazily in doLayout and may be null. safeInsetsHandler was only
        // added when the button was interactive, which is why hasListener is checked before
        // detach.
        statusPanel?.let {
            val panel = it
            val dispatcher = panel.motionDispatcher
            if (dispatcher.hasListener(this.safeInsetsHandler)) {
                dispatcher.detach(this.safeInsetsHandler)
            }
            panel.dispose()
        }

        // Posted to the model thread because attachOptionsListener subscribed there.
        Platform.getModelThread().post(::detachOptionsListener)

        // roundButton is also created lazily in doLayout; the field is cleared so nothing keeps
        // using the released button.
        roundButton?.let {
            it.onAction.remove(unsafeInsetsChangeListener)
            roundButton = null
        }

        // Undoes the onVisibleChange registration made on fullScreenAlertButton in buildLayout,
        // before the superclass disposes the children.
        fullScreenAlertButton.onVisibleChange.removeListener(updateHudLayer)
        super.doBeforeChildrenDispose()
    }

    /**
     * Must run before doLayout and doBeforeChildrenDispose, which both read the fields assigned
     * here. The order of the hud.addChild calls sets hud's stacking: timeBarChildrenContainer,
     * then header, then scrollPanel.
     */
    override fun buildLayout() {
        header = BottomPanel(view.context)
        topPanel = StateListener()
        bottomPanel = SolidRect().apply {
            name = "bottomBar"
        }

        forecastPanelController = LicenseInfoPanel(view)
        timeBarController = ToolbarPanel(view)
        timeIndicatorController = Navigator(this)
        val appResources = view.settings.dataModel
        inspectorFolderController = DisplayController(
            this,
            ConditionsModel(appResources),
            HeaderPanel(appResources)
        )
        infoFlowController = LayoutController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceView(this)
        // Any content change in the chance container reruns layout through doLayoutListener;
        // doBeforeChildrenDispose removes it again.
        precipitationChanceController.getChanceContainer().onContentChange.add(doLayoutListener)
        landscapeViewButtonsController = HeaderBar(this)
        alarmPromptController = GestureHandler(this)

        // The index of this container inside hud is later reused by doLayout as the insert
        // position for the time slider in scrollPanel.
        timeBarChildrenContainer = DisplayObjectContainer()
        hud.addChild(timeBarChildrenContainer)
        hud.addChild(header)
        hud.addChild(scrollPanel)

        // Links the forecast panel to the time bar panel before both go into scrollPanel, forecast
        // first.
        forecastPanelController.panel.setLinkedPanel(timeBarController.panel)
        scrollPanel.addChild(forecastPanelController.panel)
        scrollPanel.addChild(timeBarController.panel)
        scrollPanel.addChild(timeIndicatorController.panel)
        landscapeButton = NotificationBar(view)
        reportWeatherButton = ReportWeatherButton(view)
        radarButton = RadarButton(view)
        scrollPanel.addChild(actionsContainer)
        actionsContainer.onContentChange.add(doLayoutListener)

        // Starts hidden and requires a known alert; every visibility change calls updateHudLayer.
        fullScreenAlertButton = WarningButton(view).apply {
            isVisible = false
            myRequireKnownAlert = true
            onVisibleChange.addListener(updateHudLayer)
        }

        landscapeActionGameButton = LandscapeActionsButton(view)
        addChild(leftContainer)
        addChild(bottomContainer)

        stageConfig.getFocusManager().setInitialFocus(forecastPanelController.panel)
        // HUD visibility starts from UiOptions. The options listener is attached later on the
        // model thread, where attachOptionsListener also computes debugMode.
        hud.setHudVisible(UiOptions.hud.isVisible)
        Platform.getModelThread().post(::attachOptionsListener)
    }

    /**
     * Recomputes every position on each pass. Top rows come first, stacked by previousY, then the
     * time slider, then two columns whose Y cursors advance by each item's height plus baseUnit.
     * After that come the bottom-anchored bars, the viewport and the overlays. statusPanel,
     * sunriseBar, alertButton and roundButton are created the first time their condition holds and
     * then kept.
     */
    override fun doLayout() {
        super.doLayout()
        updateDebugVisibility()
        val immersiveMode = AppFlags.isRtl
        val stage = view.stage
        val settings = view.settings
        val hudVisible = this.hud.isHudVisible()
        val uiManager = stage.uiManager
        val densityScale = uiManager.densityScale
        val manifest = landscape.requireInfo().manifest
        val stageWidth = this.width
        val stageHeight = this.height
        // A NaN or zero size stops the pass after logging, leaving earlier positions in place;
        // super.doLayout and updateDebugVisibility have already run.
        if (stageWidth.isNaN() || stageHeight.isNaN() || stageWidth == 0.0f || stageHeight == 0.0f) {
            severe("AppPhoneScreen.doLayout(), width=$stageWidth, height=$stageHeight")
            return
        }

        val topInset = view.windowInsets.topInset
        if (backdrop.parent != null) {
            backdrop.setSize(width, height)
        }

        // A separate top bar fills the inset only when the stage is inactive and the top inset is
        // nonzero; the following rows then start below it.
        val hasTopBar = !stage.isActive && topInset != 0.0f
        DisplayUtil.addOrRemoveChild(hud, topBar, hasTopBar)
        var previousY: Float
        if (hasTopBar) {
            topBar.x = 0.0f
            topBar.y = 0.0f
            topBar.setSize(width, topInset)
            previousY = topInset
        } else {
            previousY = 0.0f
        }

        header.setStatusBarHeight(topInset)
        // The header shows only with an active stage, which is exactly when no top bar exists, so
        // it starts at 0 and covers the inset itself. Its height is floor(topInset + 56 density
        // units): topInset 24 with densityScale 2 gives floor(24 + 112) = 136.
        val headerVisible = stage.isActive && viewMode != 2
        header.isVisible = headerVisible
        if (headerVisible) {
            header.x = 0.0f
            header.y = Math.floor(previousY.toDouble()).toFloat()
            header.setSize(stageWidth, Math.floor(topInset + densityScale.toDouble() * 56.0f).toFloat())
            previousY += header.height
        }

        // The forecast panel and, below it, the time bar take the full width. Each is validated
        // before its height is read, so previousY advances by measured heights; the time bar also
        // needs an active stage.
        val forecastVisible = viewMode != 2
        val controlManager = forecastPanelController.panel
        controlManager.isVisible = forecastVisible
        if (forecastVisible) {
            controlManager.isEnabled = isRegularLayout
            forecastPanelController.model.setActive(stage.isActive)
            controlManager.width = stageWidth
            controlManager.validate()
            controlManager.x = 0.0f
            controlManager.y = Math.floor(previousY.toDouble()).toFloat()
            previousY += controlManager.height
        }

        val radarVisible = stage.isActive && viewMode != 2
        val radarPanel = timeBarController.panel
        radarPanel.isVisible = radarVisible
        if (radarVisible) {
            radarPanel.isEnabled = isRegularLayout
            radarPanel.width = stageWidth
            radarPanel.validate()
            radarPanel.x = 0.0f
            radarPanel.y = Math.floor(previousY.toDouble()).toFloat()
            previousY += radarPanel.height
        }

        // Where the slider area begins. For viewMode 2 it is stageHeight - stageWidth, so 1600 -
        // 900 = 700; otherwise it is the bottom of the rows above.
        var topRegionLeft = if (viewMode == 2) {
            stageHeight - stageWidth
        } else {
            previousY
        }
        // Keeps the value from before the slider for the hud top padding, even after topRegionLeft
        // is moved below an expanded slider.
        val topRegionY = topRegionLeft.toInt()
        // The left and right column positions swap roles when the layout is mirrored
        var leftColumnY = (baseUnit + topRegionLeft).toInt()

        val timeSlider = inspectorFolderController.timeSlider
        // The slider is inserted into scrollPanel only once, at the index timeBarChildrenContainer
        // has in hud.
        if (timeSlider.parent == null) {
            val index = hud.children.indexOf(timeBarChildrenContainer)
            DisplayUtil.addOrRemoveChildAt(scrollPanel, timeSlider, true, index)
        }

        if (started) {
            timeSlider.reset()
        }
        timeSlider.isVisible = true
        timeSlider.isEnabled = isRegularLayout
        // The slider takes input only outside viewMode 2, only when enabled, and only when the hud
        // is hidden or the stage is active.
        timeSlider.isInteractive = (!hudVisible || stage.isActive) && viewMode != 2 && timeSlider.isEnabled
        val timeSliderCore = timeSlider.content
        timeSliderCore.setLabelsVisible(viewMode != 2)
        timeSliderCore.update()

        // Sun bar details need an active stage, a visible hud and viewMode 0.
        val sunBarVisible = stage.isActive && hudVisible && viewMode == 0
        val sunBar = inspectorFolderController.sunBar
        sunBar.setDetailsVisible(sunBarVisible)
        sunBar.validate()

        timeSlider.width = stageWidth
        timeSlider.setSideMargin(sideUnit.toInt())
        timeSlider.validate()
        timeSlider.x = 0.0f
        // The slider sits baseUnit below topRegionLeft. When it is expanded, leftColumnY and
        // topRegionLeft both move below it, so later content starts under the expanded slider.
        timeSlider.y = topRegionLeft + baseUnit
        val timeSliderBottom = timeSlider.y + timeSlider.height
        if (timeSlider.isExpanded()) {
            leftColumnY = (baseUnit + timeSliderBottom).toInt()
            topRegionLeft = timeSliderBottom
        }

        // With hasExtraTopSpace, 150 or 120 density units are added. For example, topRegionY 300
        // with an active stage and densityScale 2 gives 300 + 300 = 600, and topInset is then
        // subtracted for the padding.
        val hudTop = if (BuildFlags.hasExtraTopSpace) {
            topRegionY + ((if (stage.isActive) 150 else 120) * densityScale).toInt()
        } else {
            topRegionY
        }
        hud.setTopPadding(hudTop - topInset)

        // contentBottom and maxBottom start at the slider bottom and may be raised by the sun
        // panel; maxBottom seeds bottom, which later sizes the hud.
        var contentBottom = timeSliderBottom.toInt()
        var maxBottom = contentBottom.toFloat()
        var rightColumnY: Int
        // In immersiveMode, rightColumnY takes the old left start, and leftColumnY takes the
        // larger of that and slider bottom plus baseUnit. Otherwise the right column starts
        // baseUnit below the slider.
        if (immersiveMode) {
            val max = Math.max(leftColumnY, (timeSliderBottom + baseUnit).toInt())
            rightColumnY = leftColumnY
            leftColumnY = max
        } else {
            rightColumnY = (timeSliderBottom + baseUnit).toInt()
        }

        val sunPanel = timeIndicatorController.panel
        sunPanel.isVisible = true
        sunPanel.isEnabled = isRegularLayout
        sunPanel.validate()
        var panelX = sideUnit
        val panelY: Float
        // With a collapsed slider, the sun panel heads its column (right in immersiveMode, left
        // otherwise) and raises contentBottom. With an expanded slider it sits baseUnit below
        // previousY.
        if (!timeSlider.isExpanded()) {
            panelY = if (immersiveMode) rightColumnY.toFloat() else leftColumnY.toFloat()
            contentBottom = (panelY + sunPanel.height).toInt()
            val panelBottom = contentBottom.toFloat()
            if (panelBottom > maxBottom) {
                maxBottom = panelBottom
            }
        } else {
            panelY = previousY + baseUnit
        }
        // With a visible hud and an expanded slider, the panel is pushed off the left edge by its
        // width plus 30 density units and no cursor moves. Otherwise its column moves to
        // contentBottom + baseUnit; on the immersiveMode side it never moves up.
        if (hudVisible && timeSlider.isExpanded()) {
            panelX = -sunPanel.width - 30 * densityScale
        } else if (immersiveMode) {
            rightColumnY = Math.max(rightColumnY, (contentBottom + baseUnit).toInt())
        } else {
            leftColumnY = (contentBottom + baseUnit).toInt()
        }
        sunPanel.x = panelX.toInt().toFloat()
        sunPanel.y = panelY.toInt().toFloat()
        sunPanel.update()

        // statusPanel is a LocationButton created on the first pass where viewMode 2 or an
        // inactive stage holds, then kept. It subscribes safeInsetsHandler only if created in
        // viewMode 0, which the dispose path checks.
        val weatherMapVisible = viewMode == 2 || !stage.isActive
        if (weatherMapVisible && statusPanel == null) {
            val locationButton = LocationButton(view)
            locationButton.setColorKey("color")
            locationButton.setAlphaKey("alpha")
            locationButton.setMargin(20 * densityScale)
            locationButton.isInteractive = viewMode == 0

            if (locationButton.isInteractive) {
                locationButton.motionDispatcher.addListener(this.safeInsetsHandler)
            }

            scrollPanel.addChild(locationButton)
            statusPanel = locationButton
        }

        // The location button sits right of the sun panel on the same row; in viewMode 2 it goes
        // to the left margin, baseUnit below contentBottom.
        var buttonX = sunPanel.x + sunPanel.width + sideUnit
        var buttonY = sunPanel.y
        if (viewMode == 2) {
            buttonX = sideUnit
            buttonY = baseUnit + contentBottom
        }

        val base = statusPanel
        var bottom: Float
        if (base != null) {
            base.isVisible = weatherMapVisible
            if (weatherMapVisible) {
                base.isEnabled = isRegularLayout
                val locationButton = statusPanel ?: error("Required value was null.")
                // Height matches the sun panel so both share a row, or is a fixed 38 density units
                // in viewMode 2.
                base.height = if (viewMode == 2) 38 * densityScale else sunPanel.height

                val nameLabel = locationButton.getNameLabel()
                val fontStyles = uiManager.fontStyles ?: error("Required value was null.")
                var fontStyle = fontStyles.primaryStyle
                // The secondary font style is used with an inactive stage or in viewMode 2.
                // refreshLayout runs only when the style actually changes.
                if (!stage.isActive || viewMode == 2) {
                    fontStyle = fontStyles.secondaryStyle
                }
                if (nameLabel.fontStyle != fontStyle) {
                    nameLabel.fontStyle = fontStyle
                    locationButton.refreshLayout()
                }

                base.validate()
                base.x = Math.floor(buttonX.toDouble()).toFloat()
                base.y = buttonY
                locationButton.animateY(buttonY)
                // The button bottom plus baseUnit pushes the matching column down; bottom then
                // never drops below maxBottom.
                bottom = buttonY + (base.height + baseUnit)
                if (immersiveMode) {
                    rightColumnY = Math.max(rightColumnY, bottom.toInt())
                } else {
                    leftColumnY = Math.max(leftColumnY, bottom.toInt())
                }
                if (!(bottom > maxBottom)) {
                    bottom = maxBottom
                }
                base.update()
            } else {
                bottom = maxBottom
            }
        } else {
            bottom = maxBottom
        }

        // Alerts on the full-screen button are enabled only with the hud hidden and a minor alert.
        fullScreenAlertButton.setAlertsEnabled(!hudVisible && fullScreenAlertButton.isMinorAlert())

        val weatherAlertButton = fullScreenAlertButton
        val isAlertVisible = weatherAlertButton.isVisible
        // The button is always kept in scrollPanel. Only a visible one is placed at the right edge
        // at rightColumnY, and that column then advances past it.
        DisplayUtil.addOrRemoveChild(scrollPanel, weatherAlertButton, true)
        if (isAlertVisible) {
            weatherAlertButton.update()
            weatherAlertButton.x = this.width - weatherAlertButton.width - sideUnit
            weatherAlertButton.y = rightColumnY.toFloat()
            rightColumnY = (weatherAlertButton.y + weatherAlertButton.height + baseUnit).toInt()
        }

        val refreshButton = refreshSwitchController.button
        if (refreshButton.parent == null) {
            scrollPanel.addChild(refreshButton)
        }
        // The refresh control is centred horizontally at topRegionLeft; a width of 1080 gives
        // centerX 540.
        val half = 2f
        val centerX = stageWidth / half
        refreshSwitchController.layout(centerX.toInt(), topRegionLeft)

        // The sunrise bar is created once, in viewMode 2 while the data model state is not ready.
        // It is placed baseUnit below bottom, which then grows by its height.
        val sunriseBarVisible = viewMode == 2 && !settings.dataModel.state.isReady()
        if (sunriseBarVisible && sunriseBar == null) {
            val newSunriseBar = SunriseBar()
            scrollPanel.addChild(newSunriseBar)
            sunriseBar = newSunriseBar
        }

        val currentSunriseBar = sunriseBar
        if (currentSunriseBar != null) {
            currentSunriseBar.isVisible = sunriseBarVisible
            if (sunriseBarVisible) {
                val leftContentPadding = sideUnit
                val sunriseBarY = Math.floor(bottom.toDouble() + baseUnit).toFloat()
                currentSunriseBar.validate()
                currentSunriseBar.x = Math.floor(leftContentPadding.toDouble()).toFloat()
                currentSunriseBar.y = sunriseBarY
                bottom = sunriseBarY + currentSunriseBar.height
                currentSunriseBar.update()
            }
        }

        val leftMargin = sideUnit
        // The live container goes on the left column at leftColumnY, anchored at the right edge in
        // immersiveMode. liveBottom includes baseUnit and may raise bottom.
        val liveContainer = liveButtonController.container
        liveButtonController.refresh()
        if (liveContainer.parent == null) {
            scrollPanel.addChild(liveContainer)
        }
        liveContainer.validate()
        liveButtonController.setAnchorX(if (immersiveMode) this.width else 0.0f)
        liveButtonController.layout()
        val liveY = leftColumnY.toFloat()
        liveContainer.y = liveY.toInt().toFloat()
        val liveBottom = (liveY + (liveContainer.height + baseUnit)).toInt().toFloat()
        if (liveBottom > bottom) {
            bottom = liveBottom
        }

        // leftContainer stacks directly under liveBottom, which already includes baseUnit.
        // leftBottom is its bottom plus baseUnit, or liveBottom when it is empty, and it becomes
        // the top content bottom with an inactive stage.
        val buttonContainer = this.leftContainer
        liveButtonController.refresh()
        val leftBottom: Float
        if (leftContainer.children.isNotEmpty()) {
            buttonContainer.validate()
            buttonContainer.x = if (immersiveMode) this.width - buttonContainer.width - sideUnit else leftMargin
            buttonContainer.y = liveBottom
            leftBottom = buttonContainer.height + baseUnit + liveBottom
        } else {
            leftBottom = liveBottom
        }

        actionsContainer.isEnabled = isRegularLayout
        // The test button joins the actions only with MpLogger.rd set and outside test mode.
        if (MpLogger.rd && !BuildFlags.isTestMode) {
            val testNode = testButton
            if (testNode.parent == null) {
                actionsContainer.addChild(testNode)
            }
        }

        // alertButton is created the first time the stage is inactive. It is then inserted into
        // actionsContainer at landscapeButton's index while the stage stays inactive, and removed
        // otherwise.
        val alertStageActive = stage.isActive
        val alertButtonVisible = !alertStageActive
        if (!alertStageActive && alertButton == null) {
            alertButton = WarningButton(view)
        }
        val currentAlertButton = alertButton
        if (currentAlertButton != null) {
            val alertButtonIndex = actionsContainer.children.indexOf(landscapeButton)
            DisplayUtil.addOrRemoveChildAt(actionsContainer, currentAlertButton, alertButtonVisible, alertButtonIndex)
        }

        val streamControlNode = landscapeButton
        if (streamControlNode.parent == null) {
            actionsContainer.addChild(streamControlNode)
        }

        val gameButton = landscapeActionGameButton
        // Only a landscape whose manifest declares actions has them to open.
        gameButton.isVisible = manifest.actions != null
        if (gameButton.parent == null) {
            actionsContainer.addChild(gameButton)
        }

        // The report and radar buttons are added once, and only if they are already visible.
        val mapStateButton = reportWeatherButton
        if (mapStateButton.isVisible && mapStateButton.parent == null) {
            actionsContainer.addChild(mapStateButton)
        }

        val mapWidget = radarButton
        if (mapWidget.isVisible && mapWidget.parent == null) {
            actionsContainer.addChild(mapWidget)
        }

        // roundButton is created once, when the stage is first inactive, and is shown only while
        // the stage stays inactive.
        val menuStageActive = stage.isActive
        val menuButtonVisible = !menuStageActive
        var menuButton = roundButton
        if (!menuStageActive && menuButton == null) {
            roundButton = createMenuButton(2)
            menuButton = roundButton ?: error("Required value was null.")
        }
        menuButton?.isVisible = menuButtonVisible

        // Actions show only when nonempty, in viewMode 0, with view.mode not 2, and either outside
        // test and promo modes or with an inactive state controller. They sit at the right edge,
        // or at the left in immersiveMode.
        val actions = this.actionsContainer
        val showActions = actionsContainer.children.isNotEmpty() &&
            viewMode == 0 &&
            view.mode != 2 &&
            (!BuildFlags.isTestMode && !BuildFlags.isPromoMode || !mainController.stateController.isActive())
        actions.isVisible = showActions
        if (showActions) {
            actions.validate()
            actions.x = if (immersiveMode) sideUnit else this.width - actions.width - sideUnit
            val actionsY = rightColumnY.toFloat()
            actions.y = actionsY
            // The right column and bottom move past the actions only while the hud is visible;
            // with a hidden hud, the next items start at the actions' own Y.
            if (hud.isHudVisible()) {
                rightColumnY = (actionsY + actions.height + baseUnit).toInt()
                val actionsBottom = rightColumnY.toFloat()
                if (actionsBottom > bottom) {
                    bottom = actionsBottom
                }
            }
        }

        // A visible debug view spans the full width at rightColumnY and pushes that column down.
        val debugView = debugPanelController.view
        if (debugView != null && debugView.isVisible) {
            debugView.x = 0.0f
            debugView.y = rightColumnY.toFloat()
            debugView.width = this.width
            rightColumnY += (debugView.height + baseUnit).toInt()
            val debugBottom = rightColumnY.toFloat()
            if (debugBottom > bottom) {
                bottom = debugBottom
            }
        }

        // The chance container and then the view buttons continue down the right column. Each
        // raises bottom to its own bottom plus baseUnit.
        val chanceContainer = precipitationChanceController.getChanceContainer()
        if (chanceContainer.isVisible) {
            chanceContainer.isEnabled = isRegularLayout
            if (chanceContainer.parent == null) {
                scrollPanel.addChild(chanceContainer)
            }
            chanceContainer.validate()
            chanceContainer.x = if (immersiveMode) {
                leftMargin.toInt().toFloat()
            } else {
                (this.width - chanceContainer.width - sideUnit).toInt().toFloat()
            }
            val chanceY = rightColumnY.toFloat()
            chanceContainer.y = chanceY
            rightColumnY = (chanceY + chanceContainer.height + baseUnit).toInt()
            val chanceBottom = rightColumnY.toFloat()
            if (chanceBottom > bottom) {
                bottom = chanceBottom
            }
        }

        val viewButtons = landscapeViewButtonsController.container
        if (landscapeViewButtonsController.isShown()) {
            if (viewButtons.parent == null) {
                scrollPanel.addChild(viewButtons)
            }
            viewButtons.validate()
            // The shown X is at the right edge, or the left margin in immersiveMode. The hidden X
            // puts the buttons just off screen on that same side.
            landscapeViewButtonsController.setShownX(
                (if (!immersiveMode) this.width - viewButtons.width - sideUnit else leftMargin).toInt()
            )
            landscapeViewButtonsController.setHiddenX(
                (if (immersiveMode) -viewButtons.width else this.width).toInt()
            )
            val viewButtonsY = rightColumnY.toFloat()
            viewButtons.y = viewButtonsY
            val viewButtonsBottom = (viewButtonsY + viewButtons.height + baseUnit).toInt().toFloat()
            if (viewButtonsBottom > bottom) {
                bottom = viewButtonsBottom
            }
        }

        // An inactive stage reports leftBottom as the top content bottom; an active one reports
        // bottom.
        if (!stage.isActive) {
            setTopContentBottom(leftBottom)
        }
        if (stage.isActive) {
            setTopContentBottom(bottom)
        }

        // The info panel starts at the superclass's topInfoY; infoBottom later bounds the message
        // view from above.
        val infoTop = topInfoY
        val infoPanel = infoFlowController.panel
        if (infoPanel.parent == null) {
            scrollPanel.addChild(infoPanel)
        }
        infoPanel.isVisible = isRegularLayout
        infoFlowController.layout(infoTop)
        var infoBottom = infoTop + infoFlowController.panel.height

        // With the nano monitor shown, infoBottom becomes the larger of liveBottom + baseUnit and
        // half the stage height: 400 against 1600 / 2 gives 800.
        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        if (nanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            monitor.validate()
            infoBottom = Math.max(liveBottom + baseUnit, stageHeight / 2.0f)
            monitor.y = infoBottom
        }

        // The hud height is bottom, the lowest edge reached by any item placed above.
        hud.setSize(this.width, bottom)

        val activeOverlay = mainController.overlayController.activeOverlay
        val overlayCopyright = manifest.toOverlayCopyrightBar &&
            (activeOverlay == null || activeOverlay is WeatherTile)

        copyrightBar.isVisible = stage.isActive &&
            UiOptions.toShowCopyrightBar &&
            !AppOptions.instance.isCopyrightHidden() &&
            !BuildFlags.isTestMode &&
            !BuildFlags.isPromoMode &&
            viewMode == 0
        copyrightBar.setOverlayMode(overlayCopyright)

        val bottomInset = view.windowInsets.bottomInset
        val showBottomBar = bottomInset != 0 &&
            viewMode == 0 &&
            !YoModel.licenseManager.isFree()

        DisplayUtil.addOrRemoveChild(this, bottomPanel, showBottomBar)
        var bottomOffsetY: Float
        if (showBottomBar) {
            val barAlpha = if (overlayCopyright) copyrightBar.overlayAlpha else 1.0f
            val bottomBar = bottomPanel
            bottomBar.x = 0.0f
            bottomOffsetY = bottomInset.toFloat()
            bottomBar.y = stageHeight - bottomOffsetY
            bottomBar.setSize(this.width, bottomOffsetY)
            bottomBar.alpha = barAlpha
            bottomBar.color = 0
        } else {
            bottomOffsetY = 0.0f
        }

        val copyright = copyrightBar
        if (copyright.isVisible) {
            // The bar sits just above the bottom inset. bottomOffsetY grows by currentBarHeight,
            // 20 density units, in both modes.
            val currentBarHeight = 20 * densityScale
            copyright.height = if (overlayCopyright) 60 * densityScale else currentBarHeight
            if (copyright.parent == null) {
                addChild(copyright)
            }
            copyright.isEnabled = isRegularLayout
            copyright.width = stageWidth
            copyright.validate()
            copyright.x = 0.0f
            copyright.y = Math.floor((stageHeight - copyright.height - bottomOffsetY).toDouble()).toFloat()
            bottomOffsetY += currentBarHeight
        }

        val bottomSpace = bottomOffsetY + bottomOffset
        if (messageController.hasMessage()) {
            val messageView = messageController.messageView
            if (messageView.isVisible) {
                if (messageView.parent == null) {
                    addChild(messageView)
                }
                if (messageView.isVisible) {
                    messageView.validate()
                    val messageX = (centerX - messageView.width / half).toInt().toFloat()
                    // The message goes a quarter of the way down the free space below infoBottom,
                    // but never less than baseUnit below it. Stage 1600, bottomSpace 100,
                    // infoBottom 500 and height 200 give (1600 - 100 - 500 - 200) / 4 + 500 = 700.
                    val messageY = (stageHeight - bottomSpace - infoBottom - messageView.height) * 1 / 4.0f + infoBottom
                    val gap = baseUnit
                    val clampedY = if (messageY <= infoBottom + gap) infoBottom + gap else messageY
                    messageView.x = messageX
                    messageView.y = clampedY.toInt().toFloat()
                }
            } else {
                messageView.parent?.removeChild(messageView)
            }
        }

        val margin = 0.0f
        val despinnerBottomHeight = margin + stageHeight - bottomSpace
        // eventBox and arrow show unless the UI is reduced with an inactive stage, events are
        // disabled, or the layout is not regular. eventBox is started the first time it is added.
        val isChildVisible = !(FeatureToggles.instance.isReducedUi() && !stage.isActive ||
            !AppOptions.instance.events.isEnabled ||
            !isRegularLayout)

        val isChild = eventBox
        if (isChildVisible && isChild.parent == null) {
            addChild(isChild)
            eventBox.start()
        }
        isChild.isVisible = isChildVisible
        if (isChildVisible) {
            isChild.validate()
            // eventBox's bottom meets the top of the reserved bottom space. bottomContainer sits
            // baseUnit higher, inset by sideUnit on both sides.
            isChild.y = despinnerBottomHeight - isChild.height
        }

        val parentContainer = bottomContainer
        if (bottomContainer.children.isNotEmpty()) {
            parentContainer.validate()
            parentContainer.y = despinnerBottomHeight - (parentContainer.height + baseUnit)
            parentContainer.x = sideUnit
            parentContainer.width = stageWidth - sideUnit * half
        }

        // The drawer's top inset is 260 density units with an active stage and 0 otherwise; its
        // panel width is 273 units.
        val debugPanelPosition = if (stage.isActive) 260 * densityScale else 0.0f
        drawerController.setTopInset(debugPanelPosition)
        drawerController.setPanelWidth((273 * densityScale).toInt())

        val viewport = landscapeHost.viewport
        val viewportWidth = this.width - 0
        // Viewport height drops by bottomSpace only in viewMode 0, while the visible height always
        // excludes it; overlay mode passes the full stage height instead.
        var viewportHeight = stageHeight.toInt() - 2.0f * margin
        if (viewMode == 0) {
            viewportHeight -= bottomSpace
        }
        viewport.setVisibleHeight((stageHeight - bottomSpace).toInt())
        val viewportTop = 0.0f + margin
        viewport.setViewport(viewportTop, viewportTop, viewportWidth, if (!overlayCopyright) viewportHeight else stageHeight)
        viewport.applyViewport()
        viewport.setClipRect(Rectangle(0.0f, 0.0f, viewport.width, viewport.height))
        // The scheduler is flushed after the viewport is applied. The landscape overlay then gets
        // viewportHeight as computed, not the full stage height.
        threadController.scheduler.flush()
        landscapeOverlay?.setViewport(0.0f, 0.0f, viewportWidth, viewportHeight)

        val arrowView = arrow
        DisplayUtil.addOrRemoveChild(this, arrowView, isChildVisible)
        if (isChildVisible) {
            // The arrow strip is full width and 82 density units tall, with its bottom at the
            // viewport bottom.
            val languageButtonPadding = densityScale * 82.0f
            ColorUtil.setColor(arrowView.requestColorTransform(), 0, 1.0f)
            arrowView.applyColorTransform()
            arrowView.resize(stageWidth.toInt(), languageButtonPadding.toInt())
            arrowView.x = 0.0f
            arrowView.y = viewport.y + viewport.height - languageButtonPadding
        }
    }

    /**
     * Posted to the model thread by buildLayout. It does nothing if disposal happened first;
     * otherwise debugMode is computed before subscribing, so the first value does not wait for an
     * options change.
     */
    private fun attachOptionsListener() {
        if (this.isDisposed) {
            return
        }
        refreshDebugState()
        YoModel.options.onChange.add(optionsListener)
    }

    private fun detachOptionsListener() {
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * Asserts the model thread, derives debugMode from options and build flags, and hands the hud
     * update to threadController.
     */
    private fun refreshDebugState() {
        Platform.getModelThread().assertThread()
        debugMode =
            AppOptions.instance.isDebugMode() ||
            MpLogger.rd ||
            BuildFlags.isTestMode ||
            BuildFlags.isPromoMode
        threadController.post(::applyDebugState)
    }

    /**
     * Runs on threadController and returns if the screen was disposed between posting and running.
     */
    private fun applyDebugState() {
        if (this.isDisposed) {
            return
        }
        updateDebugVisibility()
    }

    /**
     * Debug UI needs both debugMode and a regular layout; doLayout also calls this on every pass.
     */
    private fun updateDebugVisibility() {
        hud.setDebugVisible(debugMode && isRegularLayout)
    }

    /**
     * Each options change recomputes debugMode and queues invalidate on threadController for a
     * full relayout. refreshDebugState asserts the model thread, so these events are expected
     * there.
     */
    private inner class OptionsListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (isDisposed) {
                return
            }
            refreshDebugState()
            threadController.queue { invalidate() }
        }
    }
}
