/*
 * Starts a location-info load for a given id with the cache disabled, and keeps each started task
 * in pendingTasks until its finish callback removes it.
 */
package app.geolocation

import location.LocationInfoLoadRequest
import location.LocationInfoLoadTask

class SimpleLocationInfoLoader : LocationInfoLoader() {
    private val pendingTasks = ArrayList<LocationInfoLoadTask>()

    override fun load(locationId: String, clientItem: String) {
        val request = LocationInfoLoadRequest(locationId)
        request.cacheAllowed = false
        // Example: clientItem "main" gives the request key "main_w".
        request.requestKey = clientItem + "_w"
        val task = LocationInfoLoadTask(request)
        task.setName("SimpleLocationInfoDownloader")
        task.setAllowRetry(true)
        task.setOnFinishCallbackFun { pendingTasks.remove(task) }
        pendingTasks.add(task)
        task.start()
    }
}
