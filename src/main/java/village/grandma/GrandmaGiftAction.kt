package village.grandma

import app.actions.ScriptArenaActor
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays grandma's animation [animName] once on track 0: its events are told to [onSound], its end
 * to [onTrackEnded]; the script finishes when the animation ends.
 */
class GrandmaGiftAction(private val animName: String) : ScriptArenaActor("grandma_gift_action") {
    private var trackEnded: ((SpineTrackEntry) -> Unit)? = null
    private var sound: ((String) -> Unit)? = null

    fun onTrackEnded(listener: (SpineTrackEntry) -> Unit) {
        trackEnded = listener
    }

    fun onSound(listener: (String) -> Unit) {
        sound = listener
    }

    override fun doStart() {
        autoFinish = false
        val actor = getArenaActor()
        if (!actor.spineObject.state.hasAnimation(animName)) {
            finish()
            return
        }
        val entry = actor.playAnimation(0, animName, false)
        entry.setListener { _, type, e, name ->
            when (type) {
                SpineTrackEntry.EVENT -> sound?.invoke(name)
                SpineTrackEntry.COMPLETE -> {
                    trackEnded?.invoke(e)
                    finish()
                }
            }
        }
    }
}
