package tasks

import app.tasks.ScriptAction
import spine.actor.SpineActor

/**
 * Clears the overlay tracks (1 and up) of the script's actor, so the animation queued next starts
 * from a clean pose; finishes at once.
 */
class ClearTask : ScriptAction() {
    override fun doStart() {
        val actor = script.getArenaActor() as SpineActor
        val entries = actor.getTrackEntries()
        for (i in 1 until entries.size) {
            if (entries[i] != null) actor.clearAnimationTrack(i)
        }
        finish()
    }
}
