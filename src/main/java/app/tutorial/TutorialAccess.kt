package app.tutorial

import app.tablet.DisplayController
import app.tablet.MainScreen
import app.tablet.getScale
import app.tablet.getUiManager
import header.HeaderPanel
import text.FontStyle
import geom.Vector2
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RendererContext
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureImage

/*
 * What the tutorials read from the stage, the display tree and the tutorial atlas under the names
 * they use.
 */

/**
 * The stage's input: every key and pointer event that reaches it.
 */
fun Stage.getInteraction(): RendererContext = rendererContext

/**
 * Fires with each input event (an RsEvent) the stage receives, on the stage's thread.
 */
fun RendererContext.getOnAction(): Signal = eventSignal

/**
 * Fires when the stage size changes.
 */
val Stage.onSizeChange: Signal
    get() = sizeChangedEvent

/**
 * The width the stage is shown in, in stage units.
 */
fun Stage.getViewportWidth(): Float = width.toFloat()

/**
 * The point's x and y.
 */
fun Vector2.getCoords(): FloatArray = values

/**
 * Maps [p] from this object's coordinates to the stage's, into [out] (which may be [p]).
 */
fun DisplayObject.localToGlobal(p: Vector2, out: Vector2): Vector2 {
    val c = localToGlobal(p.x, p.y)
    out.x = c[0]
    out.y = c[1]
    return out
}

/**
 * A new image of the atlas frame [name]; throws when the atlas has no such frame.
 */
fun TextureAtlas.createSprite(name: String): TextureImage = requireImage(name)

/**
 * Fires with the screen when its size changes.
 */
fun MainScreen.getOnResize(): Signal = onSizeChange

/**
 * The HUD controls the inspector tutorial points at.
 */
fun MainScreen.getControls(): HudControls = HudControls(this)

class HudControls(private val screen: MainScreen) {
    /**
     * The conditions line with the temperature, under the time slider.
     */
    fun getTemperatureIndicator(): HeaderPanel = screen.inspectorFolderController.sunBar

    /**
     * The time slider, which a tap on its title bar expands to show the weather details.
     */
    fun getInspectorFolder(): DisplayController.TimeSlider = screen.inspectorFolderController.forecastPanel
}

/**
 * Expanded: the weather details are shown.
 */
fun DisplayController.TimeSlider.isOpen(): Boolean = isExpanded()

/**
 * Fires on each tap on the slider's title bar, which expands or collapses it.
 */
val DisplayController.TimeSlider.onTap: Signal
    get() = titleBar.onClick

/**
 * The indicator is on display: its time slider is on the stage and visible (the indicator itself
 * shows under the slider's title bar while the slider is expanded).
 */
fun HeaderPanel.isActive(): Boolean = stage != null && requireParent().isWorldVisible()

/**
 * The screen's text style: the HUD font size in stage units.
 */
fun MainScreen.getFontStyle(): FontStyle = FontStyle(HUD_FONT_SIZE * requireStage().getUiManager().getScale())

const val HUD_FONT_SIZE = 16f
