package threading

import platform.Platform

/**
 * Throws IllegalStateException unless called on the main thread.
 */
fun assertMainThread() {
    Platform.mainThread().checkThread()
}
