package wind

import context.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.event.Signal
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * The wind a landscape shows: its speed follows the attached context's wind. While playing, the
 * speed moves toward the context's wind a step each [tick]; paused, it takes the wind at once.
 */
class WindModel {
    private var context: LandscapeContext? = null
    private var play = false
    private var speed = 0f

    /**
     * Told when the speed changes.
     */
    val onChange = Signal()

    private val tickListener: (Any?) -> Unit = { tick() }

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            if (delta.all || delta.wind) {
                if (!play) setSpeed(getTargetSpeed())
            }
        }
    }

    fun attach(context: LandscapeContext) {
        detach()
        this.context = context
        context.onChange.add(contextListener)
        if (play) context.renderer.ticker.onTick.add(tickListener)
        setSpeed(context.windSpeed)
    }

    fun detach() {
        val c = context ?: return
        c.onChange.remove(contextListener)
        c.renderer.ticker.onTick.remove(tickListener)
        context = null
    }

    /**
     * While playing, the renderer's ticks move the speed; paused, it takes the context's wind.
     */
    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        val ticker = context?.renderer?.ticker
        if (value) {
            ticker?.onTick?.add(tickListener)
        } else {
            ticker?.onTick?.remove(tickListener)
            setSpeed(getTargetSpeed())
        }
    }

    fun isPlay(): Boolean = play

    /**
     * Wind speed in m/s, positive to the right.
     */
    fun getSpeed(): Float = speed

    /**
     * The context's wind, 0 without a context.
     */
    fun getTargetSpeed(): Float = context?.windSpeed ?: 0f

    /**
     * Moves the speed a tenth of the way to the context's wind, while playing.
     */
    fun tick() {
        if (!play) return
        val target = getTargetSpeed()
        val step = (target - speed) * 0.1f
        setSpeed(if (kotlin.math.abs(target - speed) < 0.01f) target else speed + step)
    }

    private fun setSpeed(value: Float) {
        if (speed == value) return
        speed = value
        onChange.dispatch(null)
    }

    fun dispose() {
        detach()
        onChange.removeAll()
    }
}
