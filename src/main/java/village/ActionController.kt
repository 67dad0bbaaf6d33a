package village

import app.scene.SceneController
import village.tractor.TrailerScript

/**
 * Performs the actions asked of the village: an action of an owner goes to the subsystem named by
 * the owner, else to the scene registered for "owner/action"; an action without an owner goes to
 * the scene registered for it, else to the first subsystem that takes it. What none of them takes
 * is a scene of the [SceneController], the owner naming its actor.
 */
class ActionController(private val arena: VillageArena) {
    private val sceneController = SceneController(arena)

    init {
        // The scenes of the main actions whose scripts are built (SceneController, which starts
        // the others, is not): the holiday visitors' rides, the tractor's trailer and the flights.
        with(arena.sceneRouter) {
            add("main/moroz") { arena.moroz.load { arena.moroz.playScript() } }
            add("main/santa") { arena.santa.load { arena.santa.playScript() } }
            add("main/tractor") { arena.tractor.loadAsyncInternal { arena.tractor.runScript(TrailerScript()) } }
            add("main/witch") { arena.witch.playScript() }
            add("main/baba_yaga") { arena.yaga.playScript() }
        }
    }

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
