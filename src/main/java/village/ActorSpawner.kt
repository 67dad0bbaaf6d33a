package village

/**
 * Brings actors into the village after a delay ([schedule]); [stop] drops those not yet due.
 */
class ActorSpawner(private val arena: VillageArena) {
    private var generation = 0

    fun schedule(delayMs: Long, spawn: () -> Unit) {
        val scheduled = generation
        arena.stage.threadController.schedule({
            if (scheduled == generation && !arena.isDisposed) spawn()
        }, delayMs)
    }

    fun stop() {
        generation++
    }
}
