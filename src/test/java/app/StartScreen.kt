package app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.activity.MainActivity
import app.activity.MainFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import store.StoreConfig
import appdataserver.LoopbackAppdataServer
import weatherserver.LocationWeatherServer

/**
 * Starts the app as Android does, with the loopback server stand-in, runs it for some seconds and
 * prints what the screen shows. Run by [Launcher]; not a test.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        // An error on another thread (the GL thread, say) is printed, not lost.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("Uncaught on ${t.name}: ${e.stackTraceToString()}") }
        val server = LocationWeatherServer().start()
        StoreConfig.setServerUrl("weather", server.url)
        val appdata = LoopbackAppdataServer().start()
        StoreConfig.setServerUrl("appdata", appdata.url)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        try {
            controller.setup()
            run(controller.get(), seconds)
        } catch (e: Throwable) {
            // What the screen shows is printed all the same.
            println("The app stopped: $e" + (e.cause?.let { "\n  cause: $it" } ?: ""))
        } finally {
            println(describe(controller.get()))
            server.stop()
            appdata.stop()
        }
    }

    companion object {
        var seconds = 5

        /**
         * Runs the main looper and the GL frames for the given seconds of app time.
         */
        fun run(activity: Activity, seconds: Int) {
            repeat(seconds * 60) {
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(2)
            }
        }

        fun describe(activity: Activity): String {
            val out = StringBuilder("View tree:\n")
            view(activity.window.decorView, 1, out)
            val fragment = (activity as MainActivity).supportFragmentManager.fragmentList.firstOrNull() as? MainFragment
            val stage = fragment?.window?.pixiRenderer?.stage
            out.append("Stage:\n")
            if (stage == null) out.append("  (none)\n") else dob(stage, 1, out)
            return out.toString()
        }

        private fun view(v: View, depth: Int, out: StringBuilder) {
            out.append("  ".repeat(depth)).append(v.javaClass.simpleName)
                .append(" ").append(if (v.visibility == View.VISIBLE) "visible" else "hidden")
                .append(" ${v.width}x${v.height}\n")
            if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i), depth + 1, out)
        }

        private fun dob(d: DisplayObject, depth: Int, out: StringBuilder) {
            out.append("  ".repeat(depth)).append(d.name ?: "-").append(" (").append(d.javaClass.simpleName).append(")")
                .append(if (d.isVisible) "" else " hidden")
                .append(if (d is text.TextField && d.isVisible) " \"${d.getText()}\"" else "").append("\n")
            if (d is DisplayObjectContainer) for (c in d.children.toTypedArray()) dob(c, depth + 1, out)
        }
    }
}
