/*
 * Checks that native Android key and touch events, once wrapped in KeyInputEvent or
 * MotionInputEvent, reach the stage through rendererContext.dispatch, and that the GL context id
 * passed with each event is kept as lastGlContextId. A touch goes only to the interactive object
 * under its first pointer. The last test checks that a DrawableOverlay draws its clip target under
 * a flipped, half-size transform, and that the renderer holds that transform only while the target
 * renders. Each test builds its own YoStage on a renderer for Platform.mainThread and disposes it
 * at the end.
 */
package input

import android.view.KeyEvent
import android.view.MotionEvent
import androidpixi.AndroidPixiRenderer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.StageRoot
import yo.lib.mp.gl.core.YoStage

@RunWith(RobolectricTestRunner::class)
class InputEventsTest {
    @Test
    fun aKeyReachesTheStageWithItsRepeatCount() {
        val stage = YoStage(Renderer(Platform.mainThread))
        val received = ArrayList<RsEvent>()
        // The signal hands listeners an Any?, so the listener casts it, and every event the
        // context signals lands in the list.
        stage.rendererContext.eventSignal.add { e: Any? -> received.add(e as RsEvent) }

        // Arguments are down time 100, event time 120, action, key code and repeat count 3; the
        // wrapper is given the event time, 120.
        val native = KeyEvent(100L, 120L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 3)
        val key = KeyInputEvent(native, native.eventTime)
        assertEquals(3, key.repeatCount)
        // The 7 passed with the event is the GL context id that the context keeps, as the last
        // assert shows.
        stage.rendererContext.dispatch(key.toRsEvent(), 7L)

        assertEquals(1, received.size)
        assertEquals(RsEvent.KEY_DOWN, received[0].getType())
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, received[0].getKeyCode())
        assertEquals(3, received[0].getRepeatCount())
        assertEquals(7L, stage.rendererContext.lastGlContextId)
        stage.dispose()
    }

    @Test
    fun aTouchReachesTheObjectUnderItAndReadsEveryPointer() {
        val stage = YoStage(Renderer(Platform.mainThread))
        // The quad spans x 50 to 150 and y 0 to 100, so it is the hit target for points inside
        // that box.
        val quad = Quad()
        quad.setSize(100f, 100f)
        quad.x = 50f
        quad.setInteractive(true)
        stage.addChild(quad)
        val received = ArrayList<MotionInputEvent>()
        quad.onMotion.add { e: Any? -> received.add(e as MotionInputEvent) }

        // Pointer ids are 4 and 5 and positions are (60, 10) and (80, 20), so index 1 has id 5, x
        // 80 and y 20, which the asserts read back.
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it + 4 } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 60f + 20f * it; y = 10f * (it + 1) } }
        val native = MotionEvent.obtain(0L, 5L, MotionEvent.ACTION_DOWN, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        val touch = MotionInputEvent(native, native.eventTime)
        assertEquals(2, touch.getPointerCount())
        assertEquals(5, touch.getPointerId(1))
        assertEquals(1, touch.findPointerIndex(5))
        assertEquals(80f, touch.getX(1), 0f)
        assertEquals(20f, touch.getY(1), 0f)
        assertTrue(touch.isDown())

        // The first pointer at (60, 10) lies inside the quad, so the quad's onMotion receives the
        // very same wrapper object.
        stage.rendererContext.dispatch(touch, 3L)
        assertEquals(listOf(touch), received)
        assertEquals(3L, stage.rendererContext.lastGlContextId)

        // Outside the quad nothing gets it.
        received.clear()
        // A single pointer at x 10 is left of the quad's edge at x 50, so the hit test finds
        // nothing.
        val outside = MotionEvent.obtain(0L, 6L, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        stage.rendererContext.dispatch(MotionInputEvent(outside, outside.eventTime), 3L)
        assertTrue(received.isEmpty())
        stage.dispose()
    }

    /**
     * Records the renderer's view transform at each render; copyOf keeps later changes to the
     * renderer's array out of the recorded values.
     */
    private class RecordingDrawable : GlDrawable() {
        val viewTransforms = ArrayList<FloatArray?>()

        override fun doInit() {}

        override fun doRender(transform: FloatArray) {
            viewTransforms.add(renderer.viewTransform?.copyOf())
        }
    }

    @Test
    fun theOverlayDrawsItsTargetFlippedAtHalfSizeUnderItsOwnTransform() {
        // An AndroidPixiRenderer is used because the test reads its customTransform,
        // customClipRect and viewTransform afterwards.
        val renderer = AndroidPixiRenderer(Platform.mainThread)
        val stage = YoStage(renderer)
        // A size and a StageRoot are set so that displayManager.render can draw the stage.
        stage.setSize(400, 800)
        stage.setRoot(StageRoot(stage))
        val overlay = DrawableOverlay()
        stage.addChild(overlay)
        overlay.setSize(200f, 100f)
        val bar = overlay.children[1] as Quad
        assertEquals(200f, bar.width, 0f)
        assertEquals(100f, bar.height, 0f)
        assertNull(bar.colorTransform)
        assertEquals(0.4f, bar.vertexValues[0], 0f)
        // Quad.VALUES_PER_VERTEX is the stride of vertexValues, so this index is the first value
        // of the third vertex.
        assertEquals(1f, bar.vertexValues[2 * Quad.VALUES_PER_VERTEX], 0f)

        // An offset of 10 puts the drawn child at y 5 with y scale -0.5, that is half the offset
        // and flipped at half size.
        overlay.setOffsetY(10f)
        val drawn = overlay.children[0]
        assertEquals(5f, drawn.y, 0f)
        assertEquals(-0.5f, drawn.getScaleY(), 0f)

        val target = RecordingDrawable()
        overlay.setClipTarget(target)
        stage.displayManager.render()

        assertEquals(1, target.viewTransforms.size)
        assertArrayEquals(drawn.worldTransform, target.viewTransforms[0], 0f)
        // An unscaled object at (10, 20) has the transform 1, 0, 10, 0, 1, 20, so index 4 is the y
        // scale, here the flipped half size.
        assertEquals(-0.5f, target.viewTransforms[0]!![4], 0f)
        // The custom transform lasts only for the overlay's draw.
        assertNull(renderer.customTransform)
        assertNull(renderer.customClipRect)
        assertNull(renderer.viewTransform)
        stage.dispose()
    }
}
