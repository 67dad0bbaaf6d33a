package app.actions

import platform.Platform
import math.MathUtils
import geom.Vector2 as Vec2
import sound.Sound
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class ArenaSoundPlayer(private val arenaActor: ArenaActor) {

    val arena: Arena
        get() = arenaActor.getArena()

    /**
     * Load a sound from the given path and play it
     * @param path sound path
     * @param loop true to loop the sound
     * @param volume volume
     * @return loaded sound
     */
    fun loadSound(path: String, loop: Boolean = false, volume: Float = 1.0f): Sound {
        val sound = arena.soundManager.getSound(path)

        playSound(sound, loop, volume)
        return sound
    }

    /**
     * Play a sound
     * @param sound sound
     * @param loop true to loop the sound
     * @param volume volume
     */
    fun playSound(sound: Sound, loop: Boolean = false, volume: Float = 1.0f) {
        // Volume and pan are set before play, so playback starts at the positional level.
        applyStereoVolume(sound, volume)

        sound.setLoopCount(if (loop) -1 else 0)
        sound.play()
    }

    fun playSoundLater(delayTime: Long, sound: Sound, loop: Boolean = false, volume: Float = 1.0f) {
        // Throws when no thread controller exists, before anything is scheduled.
        val handler = Platform.getThreadController() ?: error("Required value was null.")
        handler.postDelayed({
            if (!arenaActor.isDisposed()) {
                playSound(sound, loop, volume)
            }
        }, delayTime)
    }

    fun playPathLater(delayTime: Long, soundPath: String, loop: Boolean = false, volume: Float = 1.0f) {
        val handler = Platform.getThreadController() ?: error("Required value was null.")
        handler.postDelayed({
            // The actor may be disposed before the delay ends; the sound is then not loaded.
            if (!arenaActor.isDisposed()) {
                loadSound(soundPath, loop, volume)
            }
        }, delayTime)
    }

    fun loadVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): Sound {
        // The file is read under "village/", but the sound is named without that prefix.
        val sound = arena.soundManager.getSound("village/" + name)

        sound.setName(name)
        playSound(sound, loop, volume)
        return sound
    }

    fun playVillageLater(delayTime: Long, soundName: String, loop: Boolean = false) {
        val handler = Platform.getThreadController() ?: error("Required value was null.")
        handler.postDelayed({
            if (!arenaActor.isDisposed()) {
                loadVillageSound(soundName, loop, 1f)
            }
        }, delayTime)
    }

    /**
     * Plays the village sound [soundName] after [delayTime] ms.
     */
    fun playDelayed(delayTime: Long, soundName: String) {
        playVillageLater(delayTime, soundName)
    }

    /**
     * Plays the sound at [path] (under the sound assets) at [volume].
     */
    fun play(path: String, volume: Float = 1.0f): Sound = loadSound(path, false, volume)

    /**
     * Plays the actor's voice [name], a village sound, at [volume].
     */
    fun playVoice(name: String, volume: Float = 1.0f): Sound = loadVillageSound(name, false, volume)

    fun applyStereoVolume(sound: Sound, volume: Float = 1.0f) {
        val voicePos = arena.container.localToGlobal(Vec2(arenaActor.getScreenX(), arenaActor.getScreenY()))

        val screenWidthHalf = arena.stage.screen.width / 2.0f
        // Maps global x to -1 at the left screen edge, 0 at the centre and 1 at the right edge.
        // Off-screen positions go past ±1, hence the clamp on pan.
        val voicePositionRatio = ((voicePos.data[0] / screenWidthHalf) - 1.0f)
        // Centre gives 1, either screen edge about 0.37.
        val positionVolumeRatio = exp(-abs(voicePositionRatio)).toFloat()

        val audibleHeight = 740f
        // Depth up to 740 is full volume. Beyond it volume decays by e^(-d/500), so z 1240 gives
        // about 0.37.
        val audibleHeightDifference = max(arenaActor.getWorldZ() - audibleHeight, 0f)
        val volueHeightDifferenceRatio = exp(-audibleHeightDifference / 500f).toFloat()

        val centralHalfPointScreenRatio = (arenaActor.getScreenX() / arenaActor.landscape.view.width) - 0.5f
        val centralVolume = MathUtils.fade(abs(centralHalfPointScreenRatio), 0.65f, 0.5f)

        // A centred actor at z ≤ 740 and full centralVolume plays at half the requested volume.
        val finalVolume = positionVolumeRatio * volume * 0.5f * volueHeightDifferenceRatio * centralVolume

        sound.setPan(min(max(voicePositionRatio, -1f), 1f))
        sound.setVolume(finalVolume)
    }
}
