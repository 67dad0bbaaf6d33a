/*
 * Drives the whole app through AppStart under Robolectric and checks the HUD controls on the GL
 * stage. It covers where phone and tablet screens place them, how licence, remote config, location
 * and weather changes show or hide them, and which navigator request a tap sends. Each test opens
 * an AppStart with use so it is closed at the end. It changes state through the helpers or the
 * model, advances the app with run, and reads display objects only inside onGl. The model objects
 * are shared between tests, so tearDown puts back the purchase, remote config and home location
 * that any test may have changed.
 */
package app.tablet

import android.graphics.Insets
import android.view.WindowInsets
import app.App
import app.AppStart
import app.ui.MapLayer
import billingservice.BillingPurchase
import header.BottomPanel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import platform.BuildFlags
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObjectContainer
import text.TextField
import warnings.Alert
import warnings.AlertReport
import weather.WeatherPoint
import weather.WeatherRecord
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.storage.YoStorage

@RunWith(RobolectricTestRunner::class)
class HudControlsTest {
    @After
    fun tearDown() {
        // Purchase, remote config and location live on the shared YoModel, so each is reset here.
        // The reset leaves no purchase, an empty remote config, and the fixed home location with
        // auto-detection off.
        YoModel.billingModel.purchase = null
        YoModel.billingModel.apply()
        YoModel.remoteConfig.update(JsonObject(emptyMap()))
        YoModel.locationManager.isAutoDetectEnabled = false
        YoModel.locationManager.setLocation("#home", true)
    }

    /**
     * Hands the system bars' insets to the GL view as Android does.
     */
    private fun AppStart.insets(top: Int, bottom: Int) {
        window.glSurfaceView.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, bottom)).build()
        )
        // Lets the app act on the new insets before the caller's next onGl block reads the layout.
        run(1)
    }

    /**
     * Billing reports a purchase (or none) through its stand-in.
     */
    private fun AppStart.purchase(productId: String?) {
        // A null productId gives an empty list, which the tests use to withdraw the licence. A
        // non-null one becomes a single purchase.
        App.billingController.service.setPurchasesForTest(listOfNotNull(productId?.let { BillingPurchase(it) }))
        run(1)
    }

    /**
     * Collects every TextField under c depth-first in child order, so labels[0] is the first text
     * field found. Other display objects are skipped.
     */
    private fun texts(c: DisplayObjectContainer): List<TextField> =
        c.children.flatMap { if (it is TextField) listOf(it) else if (it is DisplayObjectContainer) texts(it) else emptyList() }

    @Test
    fun phoneLayoutPutsLiveLeftAndActionsRightAndShowsTheBottomBarOnlyForAPaidLicenceOverAnInset() {
        AppStart().use { app ->
            val screen = app.screen as AppPhoneScreen
            // Only a 48 px bottom inset is given. The bottom panel should appear over it only once
            // a paid licence is reported.
            app.insets(0, 48)
            app.onGl {
                assertEquals(48, screen.view.windowInsets.bottomInset)
                // On a phone, the live button sits in the left half of the screen and the actions
                // sit in the right half.
                assertTrue(screen.liveButtonController.container.x < screen.width / 2)
                assertTrue(screen.actionsContainer.isVisible)
                assertTrue(screen.actionsContainer.x > screen.width / 2)
                // Without a purchase, the bottom panel has no parent, so it is not on the screen
                // at all.
                assertNull(screen.bottomPanel.parent)
            }
            app.purchase("unlimited_yearly")
            app.onGl {
                assertSame(screen, screen.bottomPanel.parent)
                // With a purchase, the panel fills exactly the inset: its y is the screen height
                // minus 48 and its height is 48.
                assertEquals(screen.height - 48, screen.bottomPanel.y)
                assertEquals(48f, screen.bottomPanel.height)
            }
            // Reporting no purchase removes the panel again.
            app.purchase(null)
            app.onGl { assertNull(screen.bottomPanel.parent) }
        }
    }

    /**
     * The ar locale makes the layout right-to-left. The live button and the menu move to the right
     * half and the precipitation chance moves to the left, the reverse of the phone test.
     */
    @Test
    @Config(qualifiers = "ar-sw720dp-w1280dp-h800dp-land")
    fun tabletLayoutIsMirroredForRightToLeftAndShowsTheBottomFrameOnlyForAPaidLicence() {
        AppStart().use { app ->
            val screen = app.screen as TabletScreenController
            app.insets(0, 40)
            app.purchase("unlimited_yearly")
            app.onGl {
                val live = screen.liveButtonController.container
                // On tablets the live button is a child of the scroll panel, not of the screen
                // directly.
                assertSame(screen.scrollPanel, live.parent)
                assertTrue(live.x > screen.width / 2)
                val menu = checkNotNull(screen.roundButton)
                assertTrue(menu.parent!!.x > screen.width / 2)
                val chance = screen.precipitationChanceController.getChanceContainer()
                assertTrue(chance.isVisible && chance.x < screen.width / 2)
                assertSame(screen, screen.bottomFrame.parent)
                // The bottom frame covers the 40 px inset, so its y is the screen height minus 40.
                assertEquals(screen.height - 40, screen.bottomFrame.y)
            }
            app.purchase(null)
            app.onGl { assertNull(screen.bottomFrame.parent) }
        }
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun locationButtonShowsTheLocationWithTheGeoIconForADetectedHomeAndOpensTheSearch() {
        AppStart().use { app ->
            val screen = app.screen as TabletScreenController
            // checkNotNull fails the test at once if the tablet screen has no status panel.
            val button = checkNotNull(screen.statusPanel)
            val content = button.getContent() as DisplayObjectContainer
            app.onGl {
                // With auto-detection on, the home counts as detected, so the first child of the
                // content, the geo icon, is shown.
                YoModel.locationManager.isAutoDetectEnabled = true
                button.refreshLayout()
                val labels = texts(content)
                // The first label is the renderer's location name. The second label is for a
                // district and is hidden here.
                assertEquals(app.window.renderer.location.getInfo().name, labels[0].getText())
                // A place that is no district has no second line.
                assertFalse(labels[1].isVisible)
                assertTrue(content.children[0].isVisible)
            }
            // The tap is the only navigator request so far, and it asks for the location search.
            app.tap(button)
            assertEquals(listOf("locationSearch"), screen.getNavigator().requests)
            app.onGl {
                YoModel.locationManager.isAutoDetectEnabled = false
                button.refreshLayout()
                assertFalse(content.children[0].isVisible)
                // A location that is not defined yet asks to be searched.
                val shown = screen.view.settingsModel.dataModel
                screen.view.settingsModel.dataModel = Location()
                button.refreshLayout()
                assertEquals("Tap to search for a location", texts(content)[0].getText())
                screen.view.settingsModel.dataModel = shown
            }
        }
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun tabletInspectorShowsItsDetailsOnlyWhileTheOptionSaysVisible() {
        AppStart().use { app ->
            val screen = app.screen as TabletScreenController
            val inspector = screen.inspectorFolderController.inspector
            app.onGl { assertTrue(inspector.isDetailsVisible()) }
            // The option is global, and finally sets it back to visible even when an assertion
            // fails.
            try {
                // The screen is invalidated after the option changes, and run(1) gives it a pass
                // before the details are checked.
                app.onGl { UiOptions.Hud.inspector.isVisible = false; screen.invalidate() }
                app.run(1)
                app.onGl { assertFalse(inspector.isDetailsVisible()) }
            } finally {
                UiOptions.Hud.inspector.isVisible = true
            }
        }
    }

    @Test
    fun phoneHeaderLocationButtonShowsTheNameAndOpensTheSearch() {
        AppStart().use { app ->
            val header = app.screen.header as BottomPanel
            val button = header.getDefaultFocusButton()
            app.onGl {
                assertTrue(header.isVisible)
                assertEquals(app.window.renderer.location.getInfo().name, button.label.getText())
            }
            app.tap(button)
            assertEquals(listOf("locationSearch"), app.screen.getNavigator().requests)
        }
    }

    @Test
    fun liveButtonGoesLiveAndSlidesOutInReplayInScreenModeTwoAndWhenLiveIsDisabled() {
        AppStart().use { app ->
            val screen = app.screen
            val live = screen.liveButtonController
            val moment = app.window.momentController.moment
            // Moving the local time back three hours (3 * 3600 * 1000 = 10 800 000 ms) takes the
            // moment out of live mode, so the live button is expanded.
            app.onGl { moment.setLocalTime(moment.timestamp() - 3 * 3600 * 1000L); moment.apply() }
            app.run(1)
            app.onGl { assertEquals(false, moment.isLive()); assertFalse(live.isCollapsed()) }
            // Tapping the live button returns the moment to live, and the time bar's label reads
            // Live.
            app.tap(live.liveButton)
            app.onGl {
                assertTrue(moment.isLive())
                assertEquals("Live", screen.timeBarController.timeButton.label.getText())
            }
            // While replay is active the live button collapses. Ending replay expands it again
            // after the next run.
            app.onGl { screen.replayController.replay.setActive(true) }
            app.run(1)
            app.onGl { assertTrue(live.isCollapsed()); screen.replayController.replay.setActive(false) }
            app.run(1)
            app.onGl { assertFalse(live.isCollapsed()) }
            // liveDisabled is a global flag restored in finally. A refresh applies it without a
            // run.
            BuildFlags.liveDisabled = true
            try {
                app.onGl { live.refresh(); assertTrue(live.isCollapsed()) }
            } finally {
                BuildFlags.liveDisabled = false
            }
            app.onGl { live.refresh(); assertFalse(live.isCollapsed()) }
            // In display mode 2 the button collapses as well, after a refresh and a run.
            app.window.displayMode = 2
            app.onGl { live.refresh() }
            app.run(1)
            app.onGl { assertTrue(live.isCollapsed()) }
        }
    }

    @Test
    fun dayNavigatorMovesTheMomentToTheDayAtTheSameTimeAndGoingLiveBringsItBackToToday() {
        AppStart().use { app ->
            val screen = app.screen
            val panel = screen.getNavigator().panel
            val moment = app.window.momentController.moment
            // onGl returns the block's value, so the start timestamp is read on the GL side.
            val start = app.onGl { moment.timestamp() }
            app.tap(panel.nextButton)
            app.tap(panel.nextButton)
            // Two days on from the start, give or take the seconds the taps took; the time bar shows it.
            app.onGl { assertEquals(2 * 86_400_000f, (moment.timestamp() - start).toFloat(), 60_000f) }
            // After moving days, the moment is no longer live and the time bar does not say Live.
            app.onGl { assertFalse(moment.isLive() || screen.timeBarController.timeButton.label.getText() == "Live") }
            app.tap(panel.previousButton)
            // One day back leaves the moment one day (86 400 000 ms) after the start, within the
            // same 60 s margin.
            app.onGl { assertEquals(86_400_000f, (moment.timestamp() - start).toFloat(), 60_000f) }
            app.onGl { assertEquals("Tomorrow", panel.dayButton.label.getText()) }
            // Going live resets the moment to now, so the day button reads Today again.
            app.tap(screen.liveButtonController.liveButton)
            app.onGl { assertTrue(moment.isLive()); assertEquals("Today", panel.dayButton.label.getText()) }
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-television")
    fun setHomeButtonOnTvHidesForTheHomeLocationAndATapMakesTheShownLocationHome() {
        AppStart().use { app ->
            val home = YoModel.locationManager.fixedHome
            val screen = app.screen
            // single() fails unless the left container holds exactly one SetHomeButton.
            val button = app.onGl { screen.leftContainer.children.filterIsInstance<SetHomeButton>().single() }
            // The button is hidden while the home location is shown.
            app.onGl { assertFalse(button.isVisible) }
            // Selecting another location shows the button, and run(2) gives the selection time to
            // apply.
            app.onGl { app.window.atomicSelectLocation("1" + "00000000", false) }
            app.run(2)
            app.onGl { assertTrue(button.isVisible) }
            app.tap(button)
            app.run(2)
            // The tap makes the shown location home in place and opens no screen, so the navigator
            // has no requests.
            assertEquals(emptyList<String>(), screen.getNavigator().requests)
            assertEquals("1" + "00000000", YoModel.locationManager.fixedHome)
            // The new home is also written into the stored locations JSON under the home key.
            assertTrue(YoStorage.readJson("locations").toString().contains("\"home\":\"1" + "00000000\""))
            app.onGl { assertFalse(button.isVisible) }
            // Restores and saves the old home so later tests start from it.
            YoModel.locationManager.fixedHome = home
            YoModel.locationManager.save()
        }
    }

    @Test
    fun radarButtonShowsWithBothRemoteFlagsAndOpensTheRadar() {
        AppStart().use { app ->
            val screen = app.screen
            val radar = screen.radarButton
            // With the default remote config, the radar button is visible inside the actions
            // container.
            app.onGl {
                assertTrue(radar.isVisible)
                assertSame(screen.actionsContainer, radar.parent)
                val hasRadar = app.window.renderer.location.getInfo().hasRadar()
                // The icon depends on whether the location has radar: a radar icon if it does, a
                // map icon if not.
                assertEquals(if (hasRadar) "ic_radar_white_24dp" else "ic_map_white_24dp", radar.getIcon()?.name)
            }
            app.tap(radar)
            assertEquals(listOf("radar"), screen.getNavigator().requests)
            // Turning show_radar_button off in the remote config hides the button after a run.
            // tearDown resets the config afterwards.
            YoModel.remoteConfig.update(JsonObject(mapOf("show_radar_button" to JsonPrimitive(false))))
            app.run(1)
            app.onGl { assertFalse(radar.isVisible) }
        }
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun warningButtonOpensTheOneAlertOrTheListAndLooksByItsSeverity() {
        AppStart().use { app ->
            val screen = app.screen
            val weather = app.window.renderer.location.weather
            val locationId = app.window.renderer.location.getId()
            // Replaces the location's alert report with the given alerts, on the GL side.
            fun alerts(vararg a: Alert) = app.onGl { weather.alertFeed.setReport(AlertReport.create(a.toList(), "nws")) }
            alerts(Alert("a1", "moderate", "Wind", "info_outline"))
            app.run(1)
            // checkNotNull fails unless the screen has an alert button after the first report.
            val button = app.onGl { checkNotNull(screen.alertButton) }
            // The dot and its ring: shown above minor alerts, the ring and red for severe ones.
            val (ring, dot) = button.children.filterIsInstance<CircleShape>()
            // With one moderate alert, the dot shows without its ring.
            app.onGl { assertTrue(button.isVisible && dot.isVisible && !ring.isVisible) }
            // With a single alert, the tap opens that alert, which is recorded as
            // alert:<location>:a1.
            app.tap(button)
            alerts(Alert("a1", "moderate", "Wind", "info_outline"), Alert("a2", "severe", "Flood", "info_outline"))
            app.run(1)
            // Adding a severe alert shows the ring as well.
            app.onGl { assertTrue(dot.isVisible && ring.isVisible) }
            // With two alerts, the tap opens the list, which is recorded as alerts:<location>.
            app.tap(button)
            alerts(Alert("a3", "extreme", "Storm", "info_outline"), Alert("a2", "severe", "Flood", "info_outline"))
            app.run(1)
            // With an extreme alert, the dot is hidden while the button stays visible.
            app.onGl { assertTrue(button.isVisible && !dot.isVisible) }
            // The navigator holds exactly the two requests, in tap order.
            assertEquals(listOf("alert:$locationId:a1", "alerts:$locationId"), screen.getNavigator().requests)
        }
    }

    @Test
    fun precipitationChanceShowsTheRainChanceAndHidesWithoutOne() {
        AppStart().use { app ->
            val screen = app.screen
            val weather = app.window.renderer.location.weather
            val chance = screen.precipitationChanceController.getChanceContainer()
            // Sets a current weather record with temperature t and precipitation chance p, valid
            // from 0 to Long.MAX_VALUE.
            fun current(t: Float, p: Float) = app.onGl {
                weather.current.apply(WeatherRecord("x", "current", null, 0L, Long.MAX_VALUE, WeatherPoint(0L, t, "overcast", p, 3f), emptyList(), emptyList(), null))
            }
            // At 12 degrees with a chance of 0.35, the panel reads Rain chance and 35%.
            current(12f, 0.35f)
            app.run(1)
            app.onGl {
                assertTrue(chance.isVisible)
                assertEquals(listOf("Rain chance", "35%"), texts(chance).map { it.getText() })
            }
            // Below freezing, at -3 degrees, the same panel says Snow chance, and 0.5 shows as
            // 50%.
            current(-3f, 0.5f)
            app.run(1)
            app.onGl { assertEquals(listOf("Snow chance", "50%"), texts(chance).map { it.getText() }) }
            // Clearing the current weather and signalling the part change hides the panel.
            app.onGl { weather.current.clear(); weather.onPartChange() }
            app.run(1)
            app.onGl { assertFalse(chance.isVisible) }
        }
    }

    @Test
    fun reportWeatherButtonShowsForHomeAndOpensTheReportScreen() {
        AppStart().use { app ->
            val screen = app.screen
            val button = screen.reportWeatherButton
            // The button is visible for the home location.
            app.onGl { assertTrue(button.isVisible) }
            app.tap(button)
            assertEquals(listOf("reportWeather"), screen.getNavigator().requests)
            // Switching to another location hides the button after a run.
            YoModel.locationManager.setLocation("1" + "00000000", false)
            app.run(1)
            app.onGl { assertFalse(button.isVisible) }
        }
    }

    @Test
    fun landscapeViewButtonsShowTheViewTheyNameAtItsPivotAndHighlightIt() {
        AppStart().use { app ->
            val screen = app.screen
            val view = app.onGl { screen.landscape.view }
            val picture = view.viewPart.getContainer()
            // The first two children of the container are the landscape and portrait buttons, in
            // that order.
            val (landscape, portrait) = app.onGl { screen.landscapeViewButtonsController.container.children.map { it as MapLayer } }
            // x is the picture's position in the landscape view of the Classic landscape.
            val x = app.onGl { assertEquals("Classic", screen.landscape.info?.name); picture.x }
            app.onGl { assertEquals("landscapeView-portrait", portrait.name); assertTrue(landscape.isHighlighted()) }
            app.tap(portrait)
            app.onGl {
                // The portrait pivot (420, 720) stands where the landscape pivot (480, 720) stood.
                assertEquals(420, view.viewManifest.pivotX)
                // The pivot moves 60 units left (480 to 420), so the picture shifts right by 60
                // times its scale and the pivot stays on the same screen point.
                assertEquals(x + 60 * picture.scale, picture.x, 0.01f)
                assertTrue(portrait.isHighlighted() && !landscape.isHighlighted())
            }
            app.tap(landscape)
            app.onGl {
                // Going back to landscape restores pivot 480 and the original x.
                assertEquals(480, view.viewManifest.pivotX)
                assertEquals(x, picture.x, 0.01f)
                assertTrue(landscape.isHighlighted() && !portrait.isHighlighted())
            }
            // Switching views opens no screen.
            assertEquals(emptyList<String>(), screen.getNavigator().requests)
        }
    }

    @Test
    fun licencePanelShowsTheFreeLicencesDaysUntilTheLicenceIsPaid() {
        AppStart().use { app ->
            val panel = app.screen.forecastPanelController.getView()
            // A 3-day trial limits the forecast panel to 3 days.
            YoModel.licenseManager.startTrial(3)
            app.run(1)
            app.onGl { assertEquals(3, panel.getLimitedDaysCount()) }
            app.purchase("unlimited_yearly")
            // A paid licence removes the limit, which the panel reports as -1.
            app.onGl { assertEquals(-1, panel.getLimitedDaysCount()) }
            // Withdraws the purchase before the app closes.
            app.purchase(null)
        }
    }
}
