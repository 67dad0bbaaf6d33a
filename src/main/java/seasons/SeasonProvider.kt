package seasons

import context.LandscapeContext

/**
 * What the season asks of grandpa's scenes.
 */
class SeasonProvider(private val context: LandscapeContext) {
    enum class WorkoutType {
        NAKED,
        HEADBAND,
        WINTER_HAT
    }

    /**
     * How grandpa dresses for his workout: a winter hat in winter, nothing when it is hot, else a
     * headband.
     */
    val workoutType: WorkoutType
        get() = when {
            context.season == "winter" -> WorkoutType.WINTER_HAT
            context.weather.isHot -> WorkoutType.NAKED
            else -> WorkoutType.HEADBAND
        }
}
