/*
 * Both setters store their flag and call update, which registers the listener only while both
 * flags are true and unregisters it when either turns false. The registered flag keeps the
 * listener from being added twice. Each reading's magnitude is compared with the threshold, and
 * the event's own timestamp spaces out the dispatches.
 */
package sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import core.AppContext
import kotlin.math.sqrt

/**
 * Listens to the accelerometer while both the content is active and sensors are allowed, and
 * dispatches [shakeEvent] when the device is shaken: an acceleration above [SHAKE_G] times
 * gravity, at most once every [SHAKE_INTERVAL_MS].
 */
class AccelerometerController {
    val shakeEvent = rs.core.event.Signal()

    private val sensorManager: SensorManager? =
        AppContext.getContext().getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var contentActive = false
    private var sensorsActive = false
    private var registered = false
    private var lastShakeMs = 0L

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            // Magnitude in multiples of gravity, about 1 at rest: readings (0, 0, 29.4) give about
            // 3.0, which passes 2.7.
            val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            if (g < SHAKE_G) return
            // SensorEvent timestamps are in nanoseconds; this turns them into milliseconds.
            val now = event.timestamp / 1000000L
            // A zero lastShakeMs means no shake yet. After a shake at 1000 ms, one at 1300 is
            // dropped and one at 1500 passes.
            if (lastShakeMs != 0L && now - lastShakeMs < SHAKE_INTERVAL_MS) return
            lastShakeMs = now
            shakeEvent.dispatch(g)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    fun setContentActive(value: Boolean) {
        contentActive = value
        update()
    }

    fun setSensorsActive(value: Boolean) {
        sensorsActive = value
        update()
    }

    private fun update() {
        val manager = sensorManager ?: return
        val need = contentActive && sensorsActive
        if (need == registered) return
        if (need) {
            // With no accelerometer, or when registerListener reports failure, registered stays
            // false, so the next setter call tries again.
            val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
            registered = manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            manager.unregisterListener(listener)
            registered = false
        }
    }

    companion object {
        const val SHAKE_G = 2.7f
        const val SHAKE_INTERVAL_MS = 500L
    }
}
