package app.time

/**
 * Time stamps in milliseconds, as the landscape info stores them.
 */
object UnitValue {
    fun now(): Long = time.TimeUtils.now()
}
