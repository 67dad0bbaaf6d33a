package engine

/**
 * The physics world the stage advances each frame.
 */
class Engine private constructor() {
    private val world = World()

    fun world(): World = world

    companion object {
        private val instance = Engine()

        fun get(): Engine = instance
    }
}

/**
 * Bodies that move each frame: each gets the elapsed seconds since the last update.
 */
class World {
    private val bodies = ArrayList<(Float) -> Unit>()
    private var lastSeconds = Float.NaN

    var time = 0L
        private set

    fun add(body: (Float) -> Unit) {
        bodies.add(body)
    }

    fun remove(body: (Float) -> Unit) {
        bodies.remove(body)
    }

    fun updateWorld(time: Long, seconds: Float) {
        this.time = time
        val dt = if (lastSeconds.isNaN() || seconds < lastSeconds) 0f else seconds - lastSeconds
        lastSeconds = seconds
        for (body in bodies.toTypedArray()) body(dt)
    }
}
