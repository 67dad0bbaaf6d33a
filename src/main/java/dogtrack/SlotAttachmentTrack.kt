package dogtrack

import app.tasks.ScriptTask
import spine.actor.SpineActor

/**
 * Shows the attachment [attachment] in the slot [slot] of the actor's skeleton (an empty name
 * clears the slot), then finishes.
 */
class SlotAttachmentTrack(private val slot: String, private val attachment: String) : ScriptTask() {
    override fun getTypeName() = "SlotAttachment($slot=$attachment)"

    override fun doStart() {
        val actor = owner.getArenaActor() as SpineActor
        if (actor.spineObject.isLoaded()) {
            actor.spineObject.setAttachment(slot, attachment)
        }
        finish()
    }
}
