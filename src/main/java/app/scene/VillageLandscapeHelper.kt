package app.scene

/**
 * Tells the village's context which landscape it shows: from [start] the context's info is the
 * village's, until [dispose].
 */
class VillageLandscapeHelper(private val landscape: VillageLandscape) {
    private var started = false

    fun start() {
        started = true
        landscape.context.info = landscape.info
    }

    fun dispose() {
        if (!started) return
        started = false
        val context = landscape.context
        if (context.info === landscape.info) context.info = null
    }
}
