/*
 * Picks what the dog digs up and hands playback to a matching track or sub-script. If no type was
 * set before onStart, onStart draws one: bone with probability 0.9, otherwise dinoSkull or helmet
 * at 0.05 each. The "chest" type is reached only when set from outside. It moves the dog to the
 * tree spot and plays ChestTrack, whose spine events play chest sounds that are prepared when the
 * track starts and disposed with it.
 */
package app.dog

import chance.Chance
import geom.directionSign
import app.location.LocationData as Location
import track.AnimationTrack
import kotlin.random.Random

class DigSiteScript(private val host: DogActor.BoneData? = null) : ScriptBase() {
    private var digType: String? = null

    override fun onStart() {
        // A type set through setDigType or setItem before start is kept, so it must be set before
        // onStart runs.
        if (digType == null) {
            digType = "bone"
            if (Random.nextFloat() < 0.1f) {
                digType = if (Random.nextFloat() < 0.5f)
                    "dinoSkull"
                else
                    "helmet"
            }
        }
        when (digType) {
            "chest" -> {
                getDog().setDirection(1)
                getDog().setSpot(Location.Spot.TREE)
                getDog().setWorldZ(getDog().getPath().getZ())
                // X is -470 shifted 40 units against the facing sign, so a sign of 1 gives -510
                // and a sign of -1 gives -430.
                getDog().setWorldX(-470f - directionSign(getDog().getDirection()) * 40f)
                addTrack(ChestTrack())
            }
            "dinoSkull" -> addTrack(DinoSkullTrack())
            "helmet" -> playAnimation("scene/digs/makedonian_helm")
            else -> addScript(BoneDigScript())
        }
        finishWhenIdle()
    }

    fun setDigType(type: String?) {
        digType = type
    }

    /**
     * Same as setDigType.
     */
    fun setItem(type: String?) = setDigType(type)

    inner class ChestTrack : AnimationTrack("scene/digs/chest") {
        // Builds one sound for each key when the track is constructed, keyed by the suffix that
        // "chest_" events carry, e.g. "chest_open" maps to "village/dog_chest_open".
        private val chests = digTargetsDefault.associateWith { type ->
            this@DigSiteScript.getView().getSoundPool().createSound("village/dog_chest_$type")
        }

        init {
            setOnStart { _ ->
                for ((_, chest) in chests) {
                    chest.prepare()
                }
            }
            setOnEvent { name ->
                if (name.startsWith("chest_")) {
                    val type = name.substringAfter("chest_")
                    // getValue throws for an event suffix that is not in digTargetsDefault.
                    val chest = chests.getValue(type)
                    this@DigSiteScript.getSoundController().playSound(chest)
                }
                if (name == "snd") {
                    this@DigSiteScript.getSoundController().play("${Chance.pick(DogActor.getDigSoundNames())}.ogg")
                }
            }
        }

        // Runs the base dispose first, then releases every chest sound created for this track.
        override fun dispose() {
            super.dispose()
            for ((_, chest) in chests) {
                chest.dispose()
            }
        }
    }

    inner class DinoSkullTrack : AnimationTrack("scene/digs/dino_scull") {
        init {
            setOnEvent { name ->
                if (name == "snd") {
                    this@DigSiteScript.getSoundController().play("${Chance.pick(DogActor.getDigSoundNames())}.ogg")
                }
                if (name == "skull_jaw_drop") {
                    this@DigSiteScript.getSoundController().play("village/skull_jaw_drop")
                }
                if (name == "bark") {
                    this@DigSiteScript.getSoundController().play("core/dog-05", volume = 4f)
                }
            }
        }
    }

    companion object {
        // Keys of the chest sounds, matched against "chest_" spine events
        private val digTargetsDefault = arrayOf("find", "key", "open", "close", "hide")
    }
}
