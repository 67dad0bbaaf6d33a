/*
 * Builds a debug overlay of round buttons on the screen's HUD and shows it only while
 * DebugOptions.isPanelVisible and MpLogger.rd are both true. enableDebugOptions subscribes to
 * option changes on the model thread. Each change calls updatePanelVisibility, which reads the
 * flags and then posts the panel and toast work to the screen's thread controller. The first row
 * previews named animations by stepping an index through 1..maxIndex and showing the name in a
 * toast, and toggles landscape play. The second row forwards single keys to the landscape's
 * onDebugKey.
 */
package app.tablet

import app.ui.MapLayer
import app.ui.scheme.BaseScreen
import layout.HorizontalLayout
import layout.VerticalLayout
import platform.Platform
import platform.Task
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.p
import rs.lib.mp.ui.UiContainer
import text.TextUtil
import toast.Toast
import toast.ToastFactory
import app.landscape.tasks.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeNest
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class DebugPanelController(private val rootView: BaseScreen) {
    private val rootStage get() = rootView.window

    private var debugPanel: UiContainer? = null
    private var toast: Toast? = null
    /**
     * Current animation number, kept within 1..maxIndex by stepForward and stepBackward, which
     * wrap at the ends.
     */
    private var index = 1
    private val theme = "thunder"

    private val maxIndex = 5
    /**
     * Hops to the root view's thread before the visibility check, which then posts again to the
     * screen's thread controller.
     */
    private val optionsListener: EventListener<Any?> =
        object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                rootView.thread.post {
                    updatePanelVisibility()
                }
            }
        }

    fun enableDebugOptions() {
        // Registration and the first visibility check run together on the model thread, so the
        // first check happens once the listener is in place.
        Platform.modelThread().post {
            val debugOptions = YoModel.options.onChange
            debugOptions.add(optionsListener)
            updatePanelVisibility()
        }
    }

    fun disableDebugOptions() {
        Platform.modelThread().post {
            val debugOptions = YoModel.options.onChange
            debugOptions.remove(optionsListener)
        }
        // The toast is disposed at once on the caller's thread, while unsubscribing is only
        // posted. The panel itself is kept, and a later show creates a new toast.
        toast?.dispose()
        toast = null
    }

    private fun updatePanelVisibility() {
        val screen = rootView.screen
        // Both flags are read before posting, so the posted block applies the values seen at this
        // moment.
        val isOn = DebugOptions.isPanelVisible
        val isReleaseBuild = MpLogger.rd
        val visible = isOn && isReleaseBuild
        screen.threadController.post {
            var panel = debugPanel
            if (visible) {
                // The panel is created on the first show and reused afterwards; the toast is
                // created again whenever it is missing. Hiding never destroys them.
                if (panel == null) {
                    panel = createDebugPanel()
                    debugPanel = panel
                    screen.hud.addChild(panel)
                }
                if (toast == null) {
                    toast = ToastFactory.create(rootStage.toastLayer)
                }
                panel.setVisible(true)
                screen.invalidate()
                return@post
            }
            // Hiding before the panel was ever created does nothing.
            if (panel == null) return@post
            panel.setVisible(visible)
            screen.invalidate()
        }
    }

    private fun createDebugPanel(): UiContainer {
        val scale = rootView.stage.uiManager.dpiScale

        val layout = VerticalLayout()
        layout.setAlignment(7)
        val root = UiContainer(layout)
        root.setName("Debug Panel")

        val rowLayout = HorizontalLayout()
        // The dpi-scaled width serves as the gap between buttons, and the height serves as the
        // padding of each row.
        val buttonWidth = 5 * scale
        rowLayout.setGap(buttonWidth)
        val buttonHeight = 4 * scale
        rowLayout.setPadding(buttonHeight)
        rowLayout.setAlignment(7)
        val row1 = UiContainer(rowLayout)
        root.addChild(row1)

        // Row one sets button text through the label. Row two uses setTitle.
        var button = createRoundButton(this::playAnimation)
        button.label.setText("a")
        row1.addChild(button)

        button = createRoundButton(this::playCoreAnimation)
        button.label.setText("b")
        row1.addChild(button)

        button = createRoundButton(this::stepBackward)
        button.label.setText("c")
        row1.addChild(button)

        button = createRoundButton(this::stepForward)
        button.label.setText("d")
        row1.addChild(button)

        button = createRoundButton(this::togglePlay)
        button.label.setText("p")
        row1.addChild(button)

        // row 2
        val rowLayout2 = HorizontalLayout()
        rowLayout2.setGap(buttonWidth)
        rowLayout2.setPadding(buttonHeight)
        rowLayout2.setAlignment(7)
        val row2 = UiContainer(rowLayout2)
        root.addChild(row2)

        button = createRoundButton(this::sendQKey)
        button.setTitle("q")
        row2.addChild(button)

        button = createRoundButton(this::sendWKey)
        button.setTitle("w")
        row2.addChild(button)

        button = createRoundButton(this::sendEKey)
        button.setTitle("e")
        row2.addChild(button)

        return root
    }

    private fun createRoundButton(callback: () -> Unit): MapLayer {
        val button = MapLayer()
        button.setStyleName("round-button")
        button.applyStyle()
        button.setAlignment(1)
        button.onClick.add(object : EventListener<MapLayer> {
            override fun onEvent(value: MapLayer) {
                callback()
            }
        })
        return button
    }

    private fun playAnimation() {
        showAnimation()
    }

    private fun playCoreAnimation() {
        showCoreAnimation()
    }

    private fun showAnimation() {
        // With index 3 the name is yolib/thunder, a dash, and TextUtil.formatNumber(3).
        val name = "yolib/$theme-${TextUtil.formatNumber(index)}"
        showMessage(name, 1.0f)
    }

    private fun showCoreAnimation() {
        val name = "core/$theme-${TextUtil.formatNumber(index)}"
        showMessage(name, 1.0f)
    }

    private fun showMessage(message: String, duration: Float, fadeTime: Float = 0f) {
        // Always logged through p. It reaches the screen only while a toast exists, that is, after
        // the panel was shown and before disableDebugOptions.
        p(message)
        toast?.show(message, duration, fadeTime, 0)
    }

    private fun stepForward() {
        // From 5 the index goes to 6, exceeds maxIndex and wraps to 1.
        index += 1
        if (index > maxIndex) {
            index = 1
        }
        showAnimation()
    }

    private fun stepBackward() {
        // From 1 the index goes to 0 and wraps to maxIndex, 5.
        index -= 1
        if (index < 1) {
            index = maxIndex
        }
        showAnimation()
    }

    private fun togglePlay() {
        // The cast requires the landscape's parent to be a LandscapeNest. Any other parent makes
        // it throw.
        val nest = landscape.parent as LandscapeNest
        nest.isPlay = !nest.isPlay
    }

    private fun sendQKey() {
        sendKey("q")
    }

    private fun sendWKey() {
        sendKey("w")
    }

    private fun sendEKey() {
        sendKey("e")
    }


    private fun sendKey(key: String) {
        // The landscape is looked up when the task runs, not when the key is sent.
        rootView.thread.postTask(object : Task {
            override fun run() {
                val screen = rootView.screen
                screen.landscape.onDebugKey(key)
            }
        })
    }

    /**
     * Null until the panel is first shown, and it stays set after hiding.
     */
    val panel: UiContainer?
        get() = debugPanel

    val landscape: Landscape
        get() = rootView.screen.landscape
}
