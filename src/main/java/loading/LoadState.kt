package loading

/**
 * Where a list's load stands: not started, running, done, or failed.
 */
enum class LoadState {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR,
}
