package village.grandma

import app.actions.ScriptArenaActor
import app.actions.TrackHandler
import app.scenes.HomeScenePaths
import game.skate.WalkAnimations
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData

abstract class GrandmaBase(id: String) : WalkAnimations(id) {
    private val trackHandler = GrandmaTrackHandler(this)

    override fun getTrackHandler(): GrandmaTrackHandler {
        return trackHandler
    }

    fun getGrandma(): Grandma {
        return getActor() as Grandma
    }

    /**
     * "walk/start" always plays at 0.75 speed. Other names use the base rate.
     */
    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        if (name == "walk/start") {
            return 0.75f
        }
        return super.getAnimationSpeed(trackIndex, name)
    }

    override fun getCarryAnim(baseAnim: String): String {
        return when (baseAnim) {
            "walk/end_left" -> "tracks/hand/end/hand_carry_left"
            "walk/end_right" -> "tracks/hand/end/hand_carry_right"
            else -> super.getCarryAnim(baseAnim)
        }
    }

    /**
     * Out paths resolve to "rotation/0" when z is true and to no walk animation when it is false.
     * A "milk/end" name resolves to "rotation/0" only when z is true.
     */
    override fun resolveWalkAnim(walkAnim: String, z: Boolean): String? {
        if (walkAnim.contains("milk/end") && z) {
            return "rotation/0"
        } else {
            if (HomeScenePaths.getOutPaths().contains(walkAnim)) {
                if (z) {
                    return "rotation/0"
                } else {
                    return null
                }
            } else {
                return super.resolveWalkAnim(walkAnim, z)
            }
        }
    }

    /**
     * Leaving the second out path or a home_out carry track cuts over with no blend.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == HomeScenePaths.getOutPaths()[1] || cur == "tracks/hand/home_out/hand_carry_right" || cur == "tracks/hand/home_out/hand_carry_left") {
            return 0f
        }
        return super.getBlendTime(cur, next)
    }

    inner class GrandmaTrackHandler(script: ScriptArenaActor) : TrackHandler(script) {
        /**
         * The listener is attached only to track-0 entries playing the second out path. Entries
         * for other tracks or animations get none.
         */
        override fun createTrackEntry(index: Int, data: AnimationData): SpineTrackEntry? {
            var entry = super.createTrackEntry(index, data)
            if (index == 0) {
                val name = data.getName()
                if (name == HomeScenePaths.getOutPaths()[1] && entry != null) {
                    val owner = this@GrandmaBase
                    entry.setListener { state: SpineAnimationState, trackIndex: Int, trackDir: SpineTrackEntry, animationName: String -> handleTrackEvent(owner, state, trackIndex, trackDir, animationName) }
                }
            }
            return entry
        }

        private fun handleTrackEvent(
            owner: GrandmaBase,
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            name: String,
        ) {
            // Any event on track 2 clears flipping. On track 5, only a "flip" event does. Other
            // tracks are ignored.
            when (trackIndex) {
                2 -> owner.setFlipping(false)
                5 -> {
                    if (name == "flip") {
                        owner.setFlipping(false)
                    }
                }
            }
        }
    }
}
