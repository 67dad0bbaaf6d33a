package yo.lib.mp.gl.core

import app.landscape.LandscapeStage
import app.ui.ControlManager
import platform.Platform
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.TextureAtlas

/**
 * The app's stage: the landscape stage of a window, whose UI is drawn from the [root] atlas. It is
 * the renderer's stage.
 */
class YoStage(renderer: Renderer) : LandscapeStage(renderer) {
    init {
        renderer.stage = this
        // Keys reach the focus manager through the stage; the focus hides after a pause.
        rendererContext.eventSignal.add { e: Any? -> handleRsEvent(e as RsEvent, Platform.currentTimeMs()) }
        textureCache.getFocusManager().setAutoHideEnabled(true)
    }

    /**
     * The UI atlas the stage's controls are skinned from; null until the UI has loaded.
     */
    var root: TextureAtlas? = null

    val controlManager: ControlManager
        get() = textureCache

    var backgroundColor: Int = 0
        @JvmName("backgroundColorValue") get
        @JvmName("backgroundColorValue") set(value) {
            field = value
            setBackgroundColor(value)
        }

    override fun doDispose() {
        super.doDispose()
        if (renderer.stage === this) renderer.stage = null
    }
}
