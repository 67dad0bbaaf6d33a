package movieclip

import app.horse.HorseActor
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas

/**
 * The frames of one role of the walking horses, from its atlas: each horse of the role takes its
 * own clips ([clipSpecs]) and gives the source back ([release]) when it goes.
 */
class HorseSource(val role: Int, private val atlas: TextureAtlas) {
    /**
     * How many horses hold clips of this source.
     */
    var users = 0
        private set

    /**
     * New clips of the role's animations, for one horse.
     */
    fun clipSpecs(): Array<MovieClip> {
        users++
        return checkNotNull(HorseActor.buildClipSet(role, atlas)).clips
    }

    fun release() {
        check(users > 0) { "HorseSource.release(), no users, role=$role" }
        users--
    }

    /**
     * Frees the atlas.
     */
    fun dispose() {
        atlas.dispose()
    }

    /**
     * Told when a source has loaded, or with null when its atlas did not.
     */
    interface Callback {
        fun onReady(source: HorseSource?)
    }
}
