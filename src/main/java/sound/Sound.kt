package sound

/**
 * One sound asset with its playback settings: [play] starts it through [manager] at the set
 * volume (0..1), pan (-1 left .. 1 right) and loop count (extra repeats, -1 forever).
 */
class Sound(private val manager: SoundManager, val path: String) {
    private var name: String = path
    private var volume = 1f
    private var pan = 0f
    private var loopCount = 0

    fun getName(): String = name

    fun getVolume(): Float = volume

    fun getPan(): Float = pan

    fun getLoopCount(): Int = loopCount

    fun setName(value: String) {
        name = value
    }

    fun setVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
    }

    fun setPan(value: Float) {
        pan = value.coerceIn(-1f, 1f)
    }

    fun setLoopCount(value: Int) {
        loopCount = value
    }

    fun play() {
        manager.playSound(path, volume, pan, loopCount)
    }

    override fun toString(): String = "Sound($name)"
}
