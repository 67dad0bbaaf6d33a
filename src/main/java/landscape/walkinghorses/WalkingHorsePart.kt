package landscape.walkinghorses

import app.horse.HorseActor
import app.landscape.tasks.AbstractLandscapeTask
import display.TrackScript
import rs.lib.mp.pixi.MovieClip
import script.Script

/**
 * One horse of [WalkingHorsesPart] on its [Area]: after a graze ([walk]; [poke] skips it) it
 * starts walking, walks across the area, stops, grazes, and leaves; the host may then send the
 * next horse.
 */
class WalkingHorsePart(
    private val host: WalkingHorsesPart,
    private val area: Area,
    role: Int,
    clips: Array<MovieClip>,
    name: String,
) : AbstractLandscapeTask(name) {
    var priority: Float = 0f

    private val horse = HorseActor(host.landscape.view, role, clips)

    /**
     * The area is walked from its start to its end, or the other way when a horse is on it already.
     */
    private val fromStart = area.occupants == 0

    var horseName: String? = null
        private set

    init {
        horse.name = name
        horse.isProjected = false
    }

    fun actor(): HorseActor = horse

    fun area(): Area = area

    fun setHorseName(value: String) {
        horseName = value
    }

    /**
     * Tints the horse's coat; white leaves its colours as drawn.
     */
    fun setColor(color: Int) {
        horse.trackStack.setColor(color)
    }

    fun setScale(value: Float) {
        horse.scale = value
    }

    /**
     * Puts the horse at its way's first end, facing the other, in the host's picture.
     */
    fun prepare() {
        if (horse.parent != null) return
        val s = host.getVectorScale()
        horse.worldX = s * (if (fromStart) area.start else area.end)
        horse.direction = if ((area.end > area.start) == fromStart) 2 else 1
        horse.ticker = getContext().renderer.ticker
        place()
        host.getContainer().addChild(horse)
    }

    /**
     * Grazes a while, then walks.
     */
    fun walk() {
        prepare()
        horse.runScript(HorseWalkScript(true))
    }

    /**
     * Walks at once.
     */
    fun poke() {
        prepare()
        horse.runScript(HorseWalkScript(false))
    }

    override fun doTick() {
        place()
    }

    private fun place() {
        horse.x = horse.worldX
        horse.y = horse.worldY
    }

    override fun doBeforeDispose() {
        parent?.remove(this)
        area.free()
        horse.parent?.removeChild(horse)
        horse.dispose()
    }

    private fun side(): String = if (horse.direction == 1) "left" else "right"

    /**
     * The horse's way across the area, a track after the other; the walk moves it at [SPEED]
     * until it reaches the area's other end.
     */
    private inner class HorseWalkScript(private val graze: Boolean) : Script() {
        private var step = 0
        private var track: TrackScript? = null

        override fun doStart() {
            if (graze) play("graze_" + side()) else next()
        }

        private fun play(name: String, loop: Boolean = false) {
            val t = TrackScript(horse.trackStack.selectTrack(name))
            t.loop = loop
            t.actor = horse
            track = t
            t.onFinishSignal.addOnce { _: Any? -> if (track === t && !t.isCancelled) next() }
            t.start()
        }

        private fun next() {
            when (step++) {
                0 -> play("start_walk_" + side())
                1 -> {
                    play("walk", true)
                    horse.vx = (if (horse.direction == 1) -SPEED else SPEED) * host.getVectorScale()
                }
                2 -> {
                    horse.vx = 0f
                    track = horse.getStopWalkFrame().also { t ->
                        t.actor = horse
                        t.onFinishSignal.addOnce { _: Any? -> if (!t.isCancelled) next() }
                        t.start()
                    }
                }
                3 -> play("graze_" + side())
                else -> finish()
            }
        }

        override fun doTick(seconds: Float) {
            track?.tick(seconds)
            if (step == 2) {
                val end = host.getVectorScale() * (if (fromStart) area.end else area.start)
                if ((horse.vx > 0 && horse.worldX >= end) || (horse.vx < 0 && horse.worldX <= end)) {
                    horse.worldX = end
                    track?.finish()
                }
            }
        }

        override fun doFinish() {
            horse.vx = 0f
            track?.let { if (!it.isFinished) it.cancel() }
            if (!isCancelled) host.removeHorsePart(this@WalkingHorsePart)
        }
    }

    companion object {
        /**
         * Units of the vector art a second.
         */
        const val SPEED = 40f
    }
}
