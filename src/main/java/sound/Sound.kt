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

    private var paused = false

    /**
     * Pausing stops the sound; resuming plays it again.
     */
    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        if (value) manager.stopSound(path) else play()
    }

    /**
     * Stops the sound.
     */
    fun dispose() {
        manager.stopSound(path)
    }

    /**
     * Loads the asset now, so the first play starts without waiting.
     */
    fun prepare() {
        manager.prepare(path)
    }

    /**
     * Gets the sound ready to play, as [prepare]. (H14)
     */
    fun init() {
        prepare()
    }

    override fun toString(): String = "Sound($name)"
}
