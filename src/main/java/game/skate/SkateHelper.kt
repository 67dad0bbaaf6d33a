/*
 * Plays skating sound effects in step with animation events. A SkateHelper owns a sound bank,
 * built lazily from the arena's sound manager, and two single sounds that loadSounds fills in.
 * Each SkateAction is an animation task that reacts to event id 5 by playing the sound named by
 * the event through its owner's sound player. All actions made with one helper share its
 * lastIndex, and loadSounds must run before any turn or long event, since those fields are
 * lateinit.
 */
package game.skate

import app.actions.Arena
import app.actions.ArenaSoundPlayer
import app.tasks.AnimationTask
import sound.Sound
import sound.SoundBank
import sound.SoundFactory
import kotlin.random.Random
import util.FrameNameGenerator as PathSequence

class SkateHelper(private val arena: Arena) {
    private var lastIndex: Int = 0

    class SkateAction(private val helper: SkateHelper, animName: String): AnimationTask(animName) {
        private val label = "action($animName)"

        fun getPlayer(): ArenaSoundPlayer {
            return owner.getSoundPlayer()
        }

        override fun onAnimationEvent(eventId: Int, eventName: String) {
            if (eventId == 5) {
                when (eventName) {
                    "skate_short" -> {
                        // lastIndex starts at 0, so even the first short sound played can never be
                        // index 0.
                        var index = skateSoundNames.indices.random()
                        // Avoid playing the same short sound twice in a row
                        if (index == helper.lastIndex) {
                            // Adding an offset of 1..size-1 and wrapping always gives a different
                            // index; e.g. with 5 names, index 2 and nextInt(4) = 2 gives (2 + 3) %
                            // 5 = 0.
                            index = (index + Random.nextInt(skateSoundNames.size - 1) + 1) % skateSoundNames.size
                        }
                        getPlayer().playSound(helper.soundBank.load(skateSoundNames[index] + ".ogg"), volume = 1.0f)
                        helper.lastIndex = index
                    }
                    "skate_turn" -> {
                        getPlayer().playSound(helper.turnSound)
                    }
                    "skate_long" -> {
                        getPlayer().playSound(helper.longSound, volume = 1.0f)
                    }
                }
            }
        }

        /**
         * Reports the label "action(name)" rather than the bare animation name given to the
         * constructor.
         */
        override fun getAnimationName(): String {
            return label
        }
    }

    fun preload() {
        soundBank.preload()
    }

    fun loadSounds() {
        longSound = soundBank.load("village/skate_long.ogg")
        longSound.prepare()

        turnSound = soundBank.load("village/skate_turn.ogg")
        turnSound.prepare()
    }

    companion object {
        private val skateSoundNames = PathSequence.generate("village/skate_short_", 5, 1)
    }

    val soundBank: SoundBank by lazy {
        SoundFactory.create(arena.soundManager)
    }

    lateinit var turnSound: Sound
    lateinit var longSound: Sound
}
