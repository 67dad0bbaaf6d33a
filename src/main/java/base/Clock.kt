package base

import platform.Platform

/**
 * The wall clock animations measure time with.
 */
object Clock {
    fun currentTimeMillis(): Long = Platform.currentTimeMs()
}
