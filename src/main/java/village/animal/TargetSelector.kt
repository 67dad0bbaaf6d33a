package village.animal

import app.actions.ArenaTarget
import app.actions.ScriptArenaActor

/**
 * Picks the first stop on the way to a target: its first waypoint that suits the direction the
 * actor of [script] goes in.
 */
class TargetSelector(private val script: ScriptArenaActor) {
    /**
     * The waypoint node to walk to first, as a target; null when the target has no waypoint, so
     * the actor walks straight to it.
     */
    fun resolve(target: ArenaTarget): ArenaTarget? {
        val actor = script.getArenaActor()
        val waypoint = target.getWaypoints().firstOrNull { it.matchesDirection(actor.direction) } ?: return null
        val node = ArenaTarget(waypoint.getIndex())
        node.setLevelId(target.getLevelId())
        return node
    }
}
