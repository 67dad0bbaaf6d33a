package app

import app.activity.MainActivity
import app.activity.MainFragment
import app.activity.MainWindow
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.tablet.MainScreen
import app.ui.PictureView
import yo.app.R
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import appdataserver.LoopbackAppdataServer
import store.StoreConfig
import weatherserver.LocationWeatherServer
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts the app as Android does, with the loopback server stand-in, and runs it until its main
 * screen is up. Test helper.
 */
class AppStart(seconds: Int = 4, radarPreviewShown: Boolean = true) : AutoCloseable {
    val server = LocationWeatherServer().start()
    val appdata = LoopbackAppdataServer().start()
    val controller: ActivityController<MainActivity>

    init {
        // The radar preview meets each start until it is marked shown: tests begin past it, or
        // with a fresh install's options.
        if (radarPreviewShown) AppOptions.markShown("unlimitedRadar") else AppOptions.readJson(null)
        StoreConfig.setServerUrl("weather", server.url)
        StoreConfig.setServerUrl("appdata", appdata.url)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        run(seconds)
        // A slower machine takes longer over the landscape: up to 30 s more for the main screen.
        runWhile(30) { !onGl { runCatching { screen.isInitialized }.getOrDefault(false) } }
    }

    val activity: MainActivity
        get() = controller.get()

    val window: MainWindow
        get() = (activity.supportFragmentManager.fragmentList.first() as MainFragment).window

    val screen: MainScreen
        get() = window.glView.screen

    /**
     * Runs the main looper and the GL frames for the given seconds of app time.
     */
    fun run(seconds: Int) = StartScreen.run(activity, seconds)

    /**
     * Runs the app a second at a time while [pending] holds, for at most [seconds] seconds.
     */
    fun runWhile(seconds: Int, pending: () -> Boolean) {
        var waited = 0
        while (waited++ < seconds && pending()) run(1)
    }

    /**
     * Runs [block] on the GL thread, where the stage lives, and waits for it.
     */
    fun <T> onGl(block: () -> T): T {
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        window.glThreadController.post { result = runCatching(block); latch.countDown() }
        while (!latch.await(2, TimeUnit.MILLISECONDS)) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        return result!!.getOrThrow()
    }

    /**
     * Calls [block] on the GL thread at every frame from now on, for what lasts less than a second.
     */
    fun everyFrame(block: () -> Unit) {
        onGl { window.pixiRenderer.ticker.onTick.add { _ -> block() } }
    }

    /**
     * Taps the middle of [target] as a finger on the GL view would: down and up, through the
     * view's touch listener to the stage.
     */
    fun tap(target: PictureView) = tap(onGl { target.localToGlobal(target.width / 2f, target.height / 2f) })

    /**
     * Taps the stage point [at] as a finger on the GL view would.
     */
    fun tap(at: FloatArray) {
        val view = activity.findViewById<ViewGroup>(R.id.main_container).let { findGlView(it) }
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0], at[1], 0))
            // A finger rests a few frames before it is lifted.
            if (action == MotionEvent.ACTION_DOWN) repeat(6) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(2) }
        }
        run(1)
    }

    /**
     * Selects the landscape [id] for the location, as the landscape list does, and runs until it shows.
     */
    fun open(id: String) {
        opened = true
        window.selectLandscape(id, true)
        runWhile(30) { onGl { screen.landscape.info?.id } != id }
    }

    /**
     * Presses and releases a key on the GL view.
     */
    fun key(code: Int) {
        val view = activity.findViewById<ViewGroup>(R.id.main_container).let { findGlView(it) }
        view.requestFocus()
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) view.dispatchKeyEvent(KeyEvent(action, code))
        run(1)
    }

    private fun findGlView(group: ViewGroup): View {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is GLSurfaceView) return child
            if (child is ViewGroup) runCatching { return findGlView(child) }
        }
        throw NoSuchElementException("GLSurfaceView")
    }

    private var opened = false

    override fun close() {
        // The model outlives the test in this process: the next start shows the default landscape again.
        if (opened) YoModel.landscapeManager.selectLandscape(checkNotNull(window.renderer.location.resolvedId), NativeLandscapeIds.VILLAGE)
        controller.pause().stop().destroy()
        StoreConfig.setServerUrl("weather", null)
        StoreConfig.setServerUrl("appdata", null)
        server.stop()
        appdata.stop()
    }
}
