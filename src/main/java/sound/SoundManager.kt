package sound

import android.media.AudioAttributes
import android.media.SoundPool
import core.AppContext
import rs.core.severe

/**
 * Plays the app's short sounds from the assets through Android's SoundPool. [setVolume] sets the
 * master volume, applied to every sound played afterwards and to the streams still playing.
 */
class SoundManager(private val maxStreams: Int = 8) {
    private class Play(val volume: Float, val pan: Float, val loop: Int)

    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(maxStreams)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private var masterVolume = 1f
    private val soundIds = HashMap<String, Int>()
    private val loaded = HashSet<Int>()
    private val pending = HashMap<Int, ArrayList<Play>>()

    /**
     * Streams started here, with the volume and pan they were asked for. SoundPool keeps at most
     * maxStreams streams, so older entries are dropped past that.
     */
    private val streams = LinkedHashMap<Int, Play>()

    /**
     * The sound id of each stream in [streams].
     */
    private val streamSounds = HashMap<Int, Int>()

    init {
        pool.setOnLoadCompleteListener { _, soundId, status ->
            val plays = pending.remove(soundId) ?: emptyList<Play>()
            if (status != 0) {
                severe("SoundManager, load failed, soundId=$soundId, status=$status")
                soundIds.values.remove(soundId)
                return@setOnLoadCompleteListener
            }
            loaded.add(soundId)
            for (play in plays) {
                start(soundId, play)
            }
        }
    }

    fun getVolume(): Float = masterVolume

    fun setVolume(volume: Float) {
        val value = volume.coerceIn(0f, 1f)
        if (value == masterVolume) return
        masterVolume = value
        for ((streamId, play) in streams) {
            val (left, right) = channelVolumes(play)
            pool.setVolume(streamId, left, right)
        }
    }

    /**
     * Plays the asset at [path] ("core/light_switch" reads "core/light_switch.ogg") at [volume]
     * (0..1) times the master volume, panned from -1 (left) to 1 (right), repeated [loop] more
     * times (-1 forever). A sound not loaded yet plays once its load completes.
     */
    fun playSound(path: String, volume: Float, pan: Float, loop: Int) {
        val soundId = soundIds[path] ?: load(path) ?: return
        val play = Play(volume, pan.coerceIn(-1f, 1f), loop)
        if (soundId in loaded) {
            start(soundId, play)
        } else {
            pending.getOrPut(soundId) { ArrayList() }.add(play)
        }
    }

    /**
     * A playable handle on the asset at [path], played through this manager.
     */
    fun getSound(path: String): Sound = Sound(this, path)

    /**
     * The sound of [path], as [getSound]. (H14)
     */
    fun createSound(path: String): Sound = getSound(path)

    /**
     * Loads the asset at [path] ahead of its first play, when not loaded yet.
     */
    fun prepare(path: String) {
        if (!soundIds.containsKey(path)) load(path)
    }

    /**
     * Loads the ".ogg" sounds in the asset folder [dir] ahead of their first play.
     */
    fun preload(dir: String) {
        val names = try {
            AppContext.getContext().assets.list(dir)
        } catch (e: java.io.IOException) {
            null
        } ?: return
        for (name in names) {
            if (!name.endsWith(".ogg")) continue
            val path = "$dir/" + name.removeSuffix(".ogg")
            if (!soundIds.containsKey(path)) load(path)
        }
    }

    /**
     * Stops the streams of the asset at [path], and its plays still waiting for the load.
     */
    fun stopSound(path: String) {
        val soundId = soundIds[path] ?: return
        pending.remove(soundId)
        for ((streamId, id) in streamSounds.entries.toList()) {
            if (id != soundId) continue
            pool.stop(streamId)
            streams.remove(streamId)
            streamSounds.remove(streamId)
        }
    }

    fun dispose() {
        streamSounds.clear()
        streams.clear()
        pending.clear()
        pool.release()
    }

    private fun load(path: String): Int? {
        val asset = if (path.substringAfterLast('/').contains('.')) path else "$path.ogg"
        return try {
            AppContext.getContext().assets.openFd(asset).use { fd ->
                val id = pool.load(fd, 1)
                soundIds[path] = id
                id
            }
        } catch (e: java.io.IOException) {
            severe("SoundManager, no sound at $asset: $e")
            null
        }
    }

    private fun start(soundId: Int, play: Play) {
        val (left, right) = channelVolumes(play)
        val streamId = pool.play(soundId, left, right, 1, play.loop, 1f)
        if (streamId != 0) {
            streams[streamId] = play
            streamSounds[streamId] = soundId
            while (streams.size > maxStreams) {
                val oldest = streams.keys.first()
                streams.remove(oldest)
                streamSounds.remove(oldest)
            }
        }
    }

    /**
     * A pan of 0.5 gives the left channel half the volume and the right one all of it.
     */
    private fun channelVolumes(play: Play): Pair<Float, Float> {
        val v = play.volume * masterVolume
        val left = v * minOf(1f, 1f - play.pan)
        val right = v * minOf(1f, 1f + play.pan)
        return Pair(left, right)
    }
}
