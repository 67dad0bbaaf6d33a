package mood

import app.scene.VillageLandscape
import platform.Platform

/**
 * Grandpa's mood in the village, a value from 0 (gloomy) to 1 (cheerful). It recovers slowly
 * with time ([update]) and drops when he is sent about. [moodStage] 0 means rested (the value is
 * at least one half), 1 tired; [moodType] 1 happy, 2 sad, 0 plain.
 */
class VillageState(private val landscape: VillageLandscape) {
    private var value = 0.5f
    private var lastUpdateMs = -1L

    fun moodValue(): Float = value

    fun setMoodValue(v: Float) {
        value = v.coerceIn(0f, 1f)
    }

    fun moodStage(): Int = if (value >= 0.5f) 0 else 1

    fun moodType(): Int = when {
        value >= 0.7f -> 1
        value < 0.3f -> 2
        else -> 0
    }

    /**
     * Raises the mood by [RECOVERY_PER_MINUTE] for each minute since the last update, while the
     * landscape is not disposed.
     */
    fun update() {
        if (landscape.isDisposed) return
        val now = Platform.now()
        val last = lastUpdateMs
        lastUpdateMs = now
        if (last < 0 || now <= last) return
        setMoodValue(value + (now - last) / 60000f * RECOVERY_PER_MINUTE)
    }

    companion object {
        const val RECOVERY_PER_MINUTE = 0.02f
    }
}
