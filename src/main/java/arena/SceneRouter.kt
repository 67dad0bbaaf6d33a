package arena

/**
 * Named scene starters of an arena: an action id ("action" or "owner/action") leads to the starter
 * registered for it.
 */
class SceneRouter {
    private val routes = HashMap<String, () -> Unit>()

    fun add(actionId: String, start: () -> Unit) {
        routes[actionId] = start
    }

    fun remove(actionId: String) {
        routes.remove(actionId)
    }

    fun has(actionId: String): Boolean = routes.containsKey(actionId)

    /**
     * Starts the scene of [actionId]; false when none is registered.
     */
    fun route(actionId: String): Boolean {
        val start = routes[actionId] ?: return false
        start()
        return true
    }

    fun dispose() {
        routes.clear()
    }
}
