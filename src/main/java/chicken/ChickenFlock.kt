package chicken

import app.actions.Arena
import app.actions.ArenaActor
import rs.core.task.CompositeTask
import rs.core.task.Task

/**
 * The chickens of a scene's yard: [COUNT] actors in the arena's container, out in the yard while
 * started, and kept in (hidden) in winter and while it rains.
 */
class ChickenFlock(private val arena: Arena) {
    val chickens: List<ArenaActor> = List(COUNT) { i ->
        ArenaActor(arena).apply {
            name = "chicken$i"
            visible = false
            setFileName("chicken")
            setAtlasName("chicken")
            setSkeletonNames(arrayOf("chicken.skel"))
            setDefaultAnimation("idle")
        }
    }

    var isStarted = false
        private set

    /**
     * The loads of the chickens' skeletons; null when all are loaded.
     */
    fun createTask(): Task? {
        val result = CompositeTask()
        result.name = "ChickenFlock"
        var any = false
        for (chicken in chickens) {
            val task = chicken.loadAsync() ?: continue
            result.add(task)
            any = true
        }
        return if (any) result else null
    }

    /**
     * Lets the chickens out: each, once loaded, is put in the arena at a random spot.
     */
    fun start() {
        isStarted = true
        for (chicken in chickens) {
            chicken.loadAsync {
                if (isStarted && !chicken.isDisposed) {
                    if (chicken.parent == null) arena.getContainer().addChild(chicken)
                    chicken.placeAtRandomEntrance()
                    refresh()
                }
            }
        }
    }

    /**
     * Shows the started flock unless it is winter or raining.
     */
    fun refresh() {
        val context = arena.host.context
        val out = isStarted && context.season != "winter" && !context.weather.isRaining
        for (chicken in chickens) {
            if (!chicken.isDisposed) chicken.visible = out && chicken.parent != null
        }
    }

    /**
     * Takes the chickens in; [start] lets them out again.
     */
    fun reset() {
        isStarted = false
        for (chicken in chickens) {
            if (chicken.isDisposed) continue
            chicken.resetScript()
            chicken.visible = false
        }
    }

    fun dispose() {
        isStarted = false
        for (chicken in chickens) {
            if (!chicken.isDisposed) chicken.dispose()
        }
    }

    companion object {
        const val COUNT = 3
    }
}
