package app.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import app.preload.AppPreloadTask
import input.KeyInputEvent
import input.MotionInputEvent
import yo.lib.mp.window.YoWindow

/**
 * The main screen: a GL view whose window preloads and then shows the landscape and the HUD. The
 * window follows the fragment's lifecycle and the screen going off and on.
 */
class MainFragment : BackAwareFragment() {
    lateinit var window: MainWindow
        private set
    private lateinit var glView: GLSurfaceView

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> window.onScreenOff()
                Intent.ACTION_SCREEN_ON -> window.onScreenOn()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        glView = GLSurfaceView(context)
        glView.setEGLContextClientVersion(2)
        window = MainWindow(context, glView)
        val preloadTask = AppPreloadTask(window)
        window.preloadTask = preloadTask
        preloadTask.start()
        // The GL half of the preload runs on the GL thread once its surface exists.
        window.pixiRenderer.onSurfaceCreated.addOnce { _: Any? -> preloadTask.initPreloadTasks() }
        glView.setRenderer(window.pixiRenderer)
        // Keys and touches go to the window's stage once it exists.
        glView.isFocusable = true
        glView.isFocusableInTouchMode = true
        glView.setOnKeyListener { _, _, event -> dispatchKey(event) }
        glView.setOnTouchListener { _, event -> dispatchTouch(event) }
        glView.setOnApplyWindowInsetsListener { _, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            window.setSystemInsets(bars.top, bars.bottom)
            insets
        }
        glView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            window.setSize(right - left, bottom - top)
        }
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        return glView
    }

    private fun dispatchKey(event: KeyEvent): Boolean {
        val stage = window.pixiRenderer.stage ?: return false
        stage.rendererContext.dispatch(KeyInputEvent(event, event.eventTime).toRsEvent(), glContextId())
        return true
    }

    private fun dispatchTouch(event: MotionEvent): Boolean {
        val stage = window.pixiRenderer.stage ?: return false
        // The view recycles its event after this call; the stage reads a copy on its thread.
        stage.rendererContext.dispatch(MotionInputEvent(MotionEvent.obtain(event), event.eventTime), glContextId())
        return true
    }

    /**
     * The GL view's context is known by the id of the GL thread it lives on.
     */
    private fun glContextId(): Long = window.glThreadController.thread().id

    override fun onStart() {
        super.onStart()
        window.onStart()
    }

    override fun onResume() {
        super.onResume()
        glView.onResume()
        window.resume()
    }

    override fun onPause() {
        window.pause()
        glView.onPause()
        super.onPause()
    }

    override fun onStop() {
        window.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(screenReceiver)
        window.dispose()
        super.onDestroyView()
    }

    /**
     * The landscape editor takes the back button; otherwise the activity does.
     */
    override fun consumeBack(): Boolean {
        if (window.mode != YoWindow.Mode.EDIT_LANDSCAPE) return false
        window.handleBackPressed()
        return true
    }
}
