/*
 * Runs one location lookup as a Task. It either finishes at once with the monitor's known info, or
 * it registers with the monitor and waits for onLocationResult, failing with a timeout error if no
 * result arrives in time. doFinish undoes the registration and stops the timer.
 */
package app.geolocation

import rs.core.RsError
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.Task
import rs.core.task.TaskEvent
import platform.Platform
import rs.core.time.RsTimer as TimeoutTimer

class GeoLocationRequestTask(private val host: GeoLocationMonitor) : Task() {
    @JvmField
    var info: LocationInfo? = null
    @JvmField
    var useCachedInfo = false
    private var timeoutTimer: TimeoutTimer? = null
    /**
     * True when the task finished from the cache, a path that never registered with the monitor or
     * started a timer, so doFinish skips the cleanup.
     */
    private var fromCache = false
    @JvmField
    var timeoutMillis = 5000L
    private val timeoutListener = object : EventListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            if (GeoLocationMonitor.debug) {
                log("GeoLocationMonitor.onTimeOut()")
            }
            val e = RsError("Error", "timeout")
            errorFinish(e)
        }
    }

    init {
        setName("GeoLocationRequestTask()")
    }

    private fun requestLocation() {
        if (useCachedInfo && host.getLocationInfo() != null) {
            this.info = host.getLocationInfo()
            this.fromCache = true
            done()
            return
        }
        val timeoutTimer = TimeoutTimer(timeoutMillis, 1)
        timeoutTimer.tickSignal.addListener(timeoutListener)
        timeoutTimer.start()
        this.timeoutTimer = timeoutTimer
        host.addTask(this)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (fromCache) return
        // Detaching the listener and deregistering from the monitor let the monitor stop updates
        // once no tasks remain.
        timeoutTimer?.tickSignal?.removeListener(timeoutListener)
        timeoutTimer?.stop()
        timeoutTimer = null
        host.removeTask(this)
    }

    override fun doStart() {
        Platform.getInstance().checkThread()
        if (GeoLocationMonitor.debug) {
            log("LocationRequestTask.doStart()")
        }
        requestLocation()
    }

    fun onLocationResult(location: LocationInfo?, e: RsError?) {
        // An error takes priority; with no error the task completes with done even when location
        // is null.
        if (e != null) {
            errorFinish(e)
            return
        }
        this.info = location
        done()
    }
}
