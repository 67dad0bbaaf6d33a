/*
 * Robolectric tests of the app's start and lifecycle: the window's pause, resume and screen-off
 * handling, the full launch to the main screen, the moment going live again, billing on the model,
 * and the version-error dialog. Each test points the weather store at a fresh loopback server in
 * setUp. tearDown clears that URL and the version error and stops the server, so no test leaks
 * state into the next. The launch tests go through AppStart, which starts and closes its own
 * servers.
 */
package app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.opengl.GLSurfaceView
import app.activity.MainActivity
import app.activity.MainWindow
import app.scene.VillageLandscape
import app.tablet.AppPhoneScreen
import header.BottomPanel
import host.BuildInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import store.StoreConfig
import weatherserver.LocationWeatherServer
import yo.core.options.SessionOptions
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own started server, which
     * tearDown stops.
     */
    private val server = LocationWeatherServer().start()

    @Before
    fun setUp() {
        StoreConfig.setServerUrl("weather", server.url)
    }

    @After
    fun tearDown() {
        StoreConfig.setServerUrl("weather", null)
        // Reset here so that activities created by later tests do not show the version dialog.
        BuildInfo.versionError = null
        server.stop()
    }

    @Test
    fun theWindowFollowsPauseAndResumeAndALongScreenOffReturnsHome() {
        val context = RuntimeEnvironment.getApplication()
        // Built directly on a bare GLSurfaceView with no activity, so only the window's own
        // lifecycle flags are exercised.
        val window = MainWindow(context, GLSurfaceView(context))
        window.onStart()
        window.resume()
        assertFalse(window.paused)
        window.pause()
        assertTrue(window.paused)
        window.resume()

        // A fixed non-home id is set first so that the return to #home can be seen.
        YoModel.locationManager.setLocation("1" + "00000000", false)
        window.onScreenOff()
        // Moving the stored pause time back three minutes makes this screen-off look three minutes
        // long without waiting. onScreenOn then resets the location to #home, while the immediate
        // off and on below keeps it.
        SessionOptions.pauseTimestamp -= 3 * 60 * 1000L
        window.onScreenOn()
        assertEquals("#home", YoModel.locationManager.getLocationId())
        // A short screen off keeps the location.
        YoModel.locationManager.setLocation("1" + "00000000", false)
        window.onScreenOff()
        window.onScreenOn()
        assertEquals("1" + "00000000", YoModel.locationManager.getLocationId())
    }

    @Test
    fun theAppLaunchesToItsMainScreenWithTheLandscapeTheLocationAndItsWeather() {
        AppStart().use { app ->
            val screen = app.screen as AppPhoneScreen
            // The screen loads the weather once it shows: a slower machine takes longer over it.
            app.runWhile(30) { app.onGl { app.window.renderer.location.weather.current.record == null } }
            app.onGl {
                // Once weather has arrived, the wait screen is hidden and the header's default
                // focus button shows the location's name.
                assertFalse(app.window.glView.waitScreenController.screen.isVisible)
                assertTrue(screen.landscape is VillageLandscape)
                val home = YoModel.locationManager.resolveId("#home")
                assertEquals(home, app.window.renderer.location.resolvedLocationId)
                assertEquals(app.window.renderer.location.getInfo().name, (screen.header as BottomPanel).getDefaultFocusButton().label.getText())
                assertNotNull(app.window.renderer.location.weather.current.record)
            }
        }
    }

    @Test
    fun aScreenOffOfOverAMinuteMakesTheMomentLiveAgain() {
        AppStart().use { app ->
            val moment = app.window.momentController.moment
            // Puts the moment five hours in the past, so it is no longer live before the screen
            // goes off.
            app.onGl { moment.setLocalTime(moment.timestamp() - 5 * 3600 * 1000L); moment.apply() }
            app.window.onScreenOff()
            // 90 seconds is over a minute, so onScreenOn should make the moment live again. run(1)
            // gives the app a second to apply it before the check.
            SessionOptions.pauseTimestamp -= 90 * 1000L
            app.window.onScreenOn()
            app.run(1)
            assertTrue(app.onGl { moment.isLive() })
        }
    }

    @Test
    fun theAppStartsBillingOnTheModelAndStaysUnpaid() {
        // Getting the application and idling the main looper lets the model load and billing start
        // run; no activity is needed.
        RuntimeEnvironment.getApplication()
        ShadowLooper.idleMainLooper()
        assertTrue(YoModel.loadTask.isFinished)
        assertTrue(App.billingController.isServiceAttached)
        assertTrue(YoModel.licenseManager.isFree)
    }

    @Test
    fun aVersionErrorShowsADialogWhoseButtonOpensTheStorePage() {
        // A non-null version error makes the activity show a dialog instead of adding its main
        // fragment, as the empty fragment list checks.
        BuildInfo.versionError = "incomplete install"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(activity.supportFragmentManager.fragmentList.isEmpty())
        // The positive button starts a VIEW intent with a data URI and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val intent = checkNotNull(shadowOf(activity).nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertNotNull(intent.data)
        assertTrue(activity.isFinishing)
    }
}
