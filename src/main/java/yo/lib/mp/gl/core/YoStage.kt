package yo.lib.mp.gl.core

import app.landscape.LandscapeStage
import app.ui.ControlManager
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas

/**
 * The app's stage: the landscape stage of a window, whose UI is drawn from the [root] atlas. It is
 * the renderer's stage.
 */
class YoStage(renderer: Renderer) : LandscapeStage(renderer) {
    init {
        renderer.stage = this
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
