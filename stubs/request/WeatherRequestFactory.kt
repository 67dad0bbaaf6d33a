package request

/**
 * Stand-in until the weather part brings its WeatherRequestFactory: LandscapeStage creates one per
 * stage and disposes it with the stage.
 */
class WeatherRequestFactory {
    fun dispose() {}
}
