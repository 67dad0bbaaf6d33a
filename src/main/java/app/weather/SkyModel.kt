package app.weather

/**
 * The sky of a landscape stage, shared by the landscapes drawn on it; it lives as long as the stage.
 */
class SkyModel {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
