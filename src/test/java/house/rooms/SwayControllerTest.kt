package house.rooms

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SwayControllerTest {
    @Test
    fun aShutterSwingsOpenAndShutAboutItsPlace() {
        val shutter = DisplayObject()
        shutter.x = 10f
        shutter.y = 20f
        val sway = SwayController(shutter)

        // 0 to 180 degrees at 540 per second takes about a third of a second; at 180 the shutter is
        // folded over: x mirrored about its place.
        sway.swingToMax()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertArrayEquals(floatArrayOf(-1f, 0f, 10f, 0f, 1f, 20f), shutter.getLocalTransform(), 0.0001f)

        sway.swingToMin()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertArrayEquals(floatArrayOf(1f, 0f, 10f, 0f, 1f, 20f), shutter.getLocalTransform(), 0.0001f)

        // Stopped, it no longer moves.
        sway.stop()
        sway.swingToMax()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertArrayEquals(floatArrayOf(1f, 0f, 10f, 0f, 1f, 20f), shutter.getLocalTransform(), 0.0001f)
    }
}
