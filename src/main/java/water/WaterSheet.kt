package water

import kotlin.math.PI
import kotlin.math.sin
import rs.lib.mp.pixi.Renderer

/**
 * A sheet of waves drawn over water: a sine wave of [waveLength] travelling at [speed], its height
 * the [power] times [h], repeating each [period] ms. The sheet covers [span] around its center [x].
 */
class WaterSheet(val renderer: Renderer) {
    var period = 1000L
    var speed = 0f
    var x = 0f

    private var cellSize = 1f
    private var opacity = 255f
    private var waveLength = 1f
    private var span = 0f
    private var range = 0f
    private var h = 0f
    private var power = 0f
    private var alpha = 1f
    private var timeMs = 0L

    fun setCellSize(value: Float) {
        cellSize = value
    }

    fun getCellSize(): Float = cellSize

    /**
     * 0 to 255.
     */
    fun setOpacity(value: Float) {
        opacity = value
    }

    fun getOpacity(): Float = opacity

    fun setWaveLength(value: Float) {
        waveLength = value
    }

    fun getWaveLength(): Float = waveLength

    fun setSpan(value: Float) {
        span = value
    }

    fun getSpan(): Float = span

    /**
     * The depth range the waves fade over.
     */
    fun setRange(value: Float) {
        range = value
    }

    fun getRange(): Float = range

    fun setH(value: Float) {
        h = value
    }

    fun getH(): Float = h

    fun setPower(value: Float) {
        power = value
    }

    fun getPower(): Float = power

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun getAlpha(): Float = alpha

    /**
     * Moves the waves to the time.
     */
    fun update(timeMs: Long) {
        this.timeMs = timeMs
    }

    /**
     * The wave's height at [localX]; 0 outside the span.
     */
    fun getWaveY(localX: Float): Float {
        if (localX < x - span / 2 || localX > x + span / 2) return 0f
        val phase = (localX - x) / waveLength - (timeMs % period).toFloat() / period * speed / waveLength
        return power * h * sin(2 * PI.toFloat() * phase)
    }

    /**
     * A sheet made like this one, for another line of the same waves.
     */
    fun copy(): WaterSheet {
        val result = WaterSheet(renderer)
        result.period = period
        result.speed = speed
        result.x = x
        result.cellSize = cellSize
        result.opacity = opacity
        result.waveLength = waveLength
        result.span = span
        result.range = range
        result.h = h
        return result
    }
}
