package sound

import app.landscape.tasks.Landscape
import context.LandscapeContext
import layout.LayoutProvider
import wind.WindModel

/**
 * The sounds of a landscape scene: played through the sound manager of the landscape context,
 * placed by the scene's navigation spots ([layoutProvider]); [windModel] is the wind they follow.
 * They play between [start] and [dispose] while [setPlay] is on.
 */
class SoundController(val layoutProvider: LayoutProvider?) {
    var context: LandscapeContext? = null
        private set

    var windModel: WindModel? = null
        private set

    var landscape: Landscape? = null
        private set

    private var play = false

    var isStarted = false
        private set

    constructor(context: LandscapeContext, windModel: WindModel) : this(null) {
        this.context = context
        this.windModel = windModel
    }

    val soundManager: SoundManager?
        get() = (context ?: landscape?.context)?.soundManager

    fun attachLandscape(value: Landscape) {
        landscape = value
    }

    fun setPlay(value: Boolean) {
        play = value
    }

    fun isPlay(): Boolean = play

    fun start() {
        isStarted = true
        windModel?.onChange?.add(windListener)
    }

    private var windLevel = 0

    private val windListener: (Any?) -> Unit = { onWindChange() }

    /**
     * While playing, a gust of wind sounds each time the wind grows to a stronger of three levels
     * (up to 20 m/s), as loud as the wind and from the side it blows from.  (H1)
     */
    private fun onWindChange() {
        val speed = windModel?.getSpeed() ?: return
        val volume = minOf(1f, kotlin.math.abs(speed) / 20f)
        val level = (volume * 3).toInt()
        if (play && level > windLevel) {
            soundManager?.playSound("core/wind_gust_$level", volume, if (speed > 0) -0.5f else 0.5f, 0)
        }
        windLevel = level
    }

    /**
     * Plays the sound [path] panned to where spot [nodeId] stands in the picture; -1 is the left
     * edge and 1 the right one. Nothing plays while paused or without a landscape.
     */
    fun playAtNode(path: String, nodeId: Int, volume: Float = 1f) {
        if (!play) return
        val l = landscape ?: return
        val manager = soundManager ?: return
        val provider = layoutProvider ?: return
        val p = provider.getNode(nodeId).getPosition()
        val x = l.getProjector().projectX(p.x, p.y)
        val width = l.pixelWidth.toFloat()
        val pan = if (width > 0f) x / width * 2f - 1f else 0f
        manager.playSound(path, volume, pan, 0)
    }

    fun dispose() {
        windModel?.onChange?.remove(windListener)
        isStarted = false
        landscape = null
        context = null
        windModel = null
    }
}
