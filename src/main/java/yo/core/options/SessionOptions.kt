package yo.core.options

/**
 * Options that live for one run of the app and are not stored.
 */
object SessionOptions {
    /**
     * When the screen went off; 0 when it is on.
     */
    var pauseTimestamp: Long = 0
}
