package app.dog

import chance.Chance
import track.SpineAnimationTrack

/**
 * Plays the dog animation [name]; each "snd" event of it plays one of the dog's digging sounds.
 */
class AnimSoundEvent(name: String) : SpineAnimationTrack(name) {
    init {
        setOnEvent { event ->
            if (event == "snd") {
                (owner.getArenaActor() as DogActor).getSoundPlayer().play("${Chance.pick(DogActor.getDigSoundNames())}.ogg")
            }
        }
    }
}
