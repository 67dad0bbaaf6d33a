/*
 * Plays one randomly chosen howl animation and voices it from spine events. HowlAnimation installs
 * a listener on its track entry that reacts to type 5 events named howl_start or howl_end, or
 * starting with howl_loop. Each match plays the matching voice and dispatches a "dog_bark" event
 * on the event bus.
 */
package app.dog

import naming.NameSeries
import script.EventBus
import track.SpineAnimationTrack
import kotlin.random.Random

class DogHowlScript : ScriptBase("dog_howl") {
    override fun onStart() {
        addTrack(HowlAnimation(howlAnims.random(Random)))
        finishWhenIdle()
    }

    companion object {
        private val howlAnims = NameSeries.create("sit/howls_", 4, 1)
    }

    inner class HowlAnimation(animName: String) : SpineAnimationTrack(animName) {
        private val howlKey = "howl"

        init {
            setOnStart { trackEntry ->
                trackEntry.setListener { _, type, _, name ->
                    if (type == 5) {
                        val soundKey = when {
                            name == "howl_start" -> "dog_howl_start"
                            name == "howl_end" -> "dog_howl_end"
                            name.startsWith("howl_loop") -> "dog_howl_loop"
                            else -> null
                        }
                        if (soundKey != null) {
                            this@DogHowlScript.getSoundController().playVoice(soundKey, volume = 1f)
                            // The bark event is sent only when a sound key matched.
                            this@DogHowlScript.getEventBus().dispatch(EventBus.Event("dog_bark", getScript()))
                        }
                    }
                }
            }
        }

        override fun update(f: Float) {
            advance(0, f)
        }

        override fun getSoundGroup() = howlKey
    }
}
