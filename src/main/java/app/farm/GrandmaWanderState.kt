package app.farm

import app.actions.Level.LevelId
import village.VillageArena

/**
 * The farm work grandma may do on her walk (milking the cow): where it happens ([sceneId], the
 * cow's level) and whether it is under way.
 */
class GrandmaWanderState(private val arena: VillageArena) {
    private var activity: String? = null

    val sceneId: LevelId
        get() = arena.cow.getLevelId()

    fun isBusy(): Boolean = activity != null

    /**
     * Whether [activity] can start: the cow is free. It takes the state until [release].
     */
    fun canStartActivity(activity: String): Boolean {
        if (this.activity != null && this.activity != activity) return false
        if (arena.cow.hasActivity()) return false
        this.activity = activity
        return true
    }

    fun release() {
        activity = null
    }
}
