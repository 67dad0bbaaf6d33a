package app.landscape.tasks

import context.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import platform.Platform
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.core.YoStage
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RoomLightTest {
    private val renderer = Renderer(Platform.mainThread)
    private val stage = YoStage(renderer)
    private val context = LandscapeContext(renderer, renderer.dispatcher)

    private fun setHour(hour: Float) {
        context.moment.setUtcTime((hour * 3_600_000L).toLong())
        context.moment.apply()
    }

    private fun light(): RoomLight = RoomLight().apply {
        landscapeContext = context
        timeWake = 7f
        timeSleep = 23f
        setThreshold(0.5f)
    }

    @Test
    fun theLightIsOnWhenDarkAndAwake() {
        setHour(12f)
        val light = light()
        var changes = 0
        light.onChange.add { _: Any? -> changes++ }
        light.enable()
        light.setTime(context.moment.getHour())
        // Bright noon: off.
        assertFalse(light.isOn)

        // Dusk at 20:30 is below the threshold and before bedtime.
        setHour(20.5f)
        assertTrue(light.isOn)
        assertTrue(changes > 0)

        // After 23 the room sleeps.
        setHour(23.5f)
        assertFalse(light.isOn)

        // A room that never sleeps stays lit.
        light.sleepDisabled = true
        setHour(23.6f)
        assertTrue(light.isOn)

        // Morning light turns it off again.
        setHour(10f)
        assertFalse(light.isOn)

        // Disabled, it no longer follows the time.
        light.disable()
        setHour(21.5f)
        assertFalse(light.isOn)
    }

    @Test
    fun aChanceFlipsTheLightByTimerWhileEnabled() {
        setHour(21.5f)
        val light = light()
        light.enable()
        light.setTime(context.moment.getHour())
        assertTrue(light.isOn)

        var changes = 0
        light.onChange.add { _: Any? -> changes++ }
        // With chance 0.5 each state lasts under 500 ms, so within 2 s the light flips.
        light.setChance(0.5f, 1000L)
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(changes > 0)

        // Once disabled, no timer flips it any more.
        light.disable()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        val after = changes
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(after == changes)
    }

    @Test
    fun horizonLineTellsPointsAboveIt() {
        val line = HorizonLine(arrayOf(geom.Point(0f, 0f), geom.Point(10f, 20f)))
        assertTrue(line.isAboveLine(geom.Point(5f, 11f)))
        assertFalse(line.isAboveLine(geom.Point(5f, 9f)))
        assertFalse(line.isAboveLine(geom.Point(15f, 100f)))
    }
}
