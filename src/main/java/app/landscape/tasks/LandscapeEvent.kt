package app.landscape.tasks

/**
 * What happened to the landscape shown in a nest: [SWITCH] when another landscape took its place,
 * [LOADED] when one finished loading.
 */
class LandscapeEvent(val type: String, val landscape: Landscape) {
    companion object {
        const val SWITCH = "switch"
        const val LOADED = "loaded"
    }
}
