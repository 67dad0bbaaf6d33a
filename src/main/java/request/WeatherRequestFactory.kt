package request

import rs.core.task.Task
import weather.WeatherLoadTask
import weather.WeatherRepository

/**
 * Makes the weather loads of one stage and cancels those still running when the stage goes.
 */
class WeatherRequestFactory {
    private val tasks = ArrayList<WeatherLoadTask>()
    private var disposed = false

    fun createTask(locationId: String, requestId: String): WeatherLoadTask {
        check(!disposed) { "WeatherRequestFactory disposed" }
        val task = WeatherLoadTask(WeatherRepository.createRequest(locationId, requestId))
        task.onFinishSignal.add { _: Any? -> tasks.remove(task) }
        tasks.add(task)
        return task
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        for (t in tasks.toTypedArray()) t.cancel()
        tasks.clear()
    }
}
