package village

import app.scene.SceneController

/**
 * Performs the actions asked of the village: an action of an owner goes to the subsystem named by
 * the owner, else to the scene registered for "owner/action"; an action without an owner goes to
 * the scene registered for it, else to the first subsystem that takes it. What none of them takes
 * is a scene of the [SceneController] (the panel's "main/moroz" is its scene "moroz"), the owner
 * naming its actor.
 */
class ActionController(private val arena: VillageArena) {
    private val sceneController = SceneController(arena)

    fun performAction(ownerId: String?, action: String): Boolean {
        if (ownerId != null) {
            val owner = arena.children.firstOrNull { it.name == ownerId }
            if (owner != null && owner.performAction(action)) return true
            return arena.sceneRouter.route("$ownerId/$action") || sceneController.startScene(ownerId, action)
        }
        if (arena.sceneRouter.route(action)) return true
        for (part in arena.children.toList()) {
            if (part.performAction(action)) return true
        }
        return sceneController.startScene(null, action)
    }
}
