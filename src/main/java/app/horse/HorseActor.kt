/*
 * Defines a horse actor whose content is a track stack of named movie clips, plus the companion
 * that builds those clips from a texture atlas. buildClipSet turns one of two frame-count tables
 * into clips with role-specific pivots. The constructor hands the clips to buildTrackStack, which
 * wraps them and selects the head_down track before the actor exists. getStopWalkFrame then picks
 * a stopping track by head position and direction, and disposal tears down the stack.
 */
package app.horse

import display.ClipSet
import display.TrackScript
import display.TrackStack
import app.landscape.tasks.LandscapeController
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureResolution as ResolutionScale
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion
import text.TextUtil

class HorseActor(
    view: LandscapeController,
    val role: Int,
    clips: Array<MovieClip>

) : Actor(view, buildTrackStack(clips)) {
    var headDown: Boolean = false

    override fun doBeforeChildrenDispose() {
        trackStack.dispose()
    }

    /**
     * Names an animation and the number of numbered atlas frames it has.
     */
    class AnimationSpec(
        val name: String,
        val frameCount: Int
    )

    fun getStopWalkFrame(): TrackScript {
        /**
         * A direction of 1 maps to the left-hand tracks, and any other value picks the right-hand
         * ones.
         */
        val name = if(headDown) {
            if(direction == 1)
                "stop_walk_head_down_left"
            else
                "stop_walk_head_down_right"
        } else {
            if(direction == 1)
                "stop_walk_left"
            else
                "stop_walk_right"
        }
        val t = trackStack.selectTrack(name)
        return TrackScript(t)
    }

    val trackStack: TrackStack
        get() = content as TrackStack

    companion object FACTORY {

        /**
         * Frame counts per animation for role 1. Each must match the regions in the atlas, since
         * buildClipSet throws on the first missing frame.
         */
        private val smallSpecs =
        arrayOf(
            AnimationSpec("graze_left", 51),
            AnimationSpec("graze_right", 51),
            AnimationSpec("head_down", 21),
            AnimationSpec("start_walk_head_down_left", 31),
            AnimationSpec("start_walk_head_down_right", 31),
            AnimationSpec("stop_walk_head_down_left", 31),
            AnimationSpec("stop_walk_head_down_right", 31),
            AnimationSpec("start_walk_left", 15),
            AnimationSpec("start_walk_right", 15),
            AnimationSpec("stop_walk_left", 29),
            AnimationSpec("stop_walk_right", 29),
            AnimationSpec("turn", 283),
            AnimationSpec("walk", 49),
            AnimationSpec("walk_head_down", 101)
            )
        private val defaultSpecs: Array<AnimationSpec> =
        arrayOf(
            AnimationSpec("graze_left", 81),
            AnimationSpec("graze_right", 81),
            AnimationSpec("head_down", 21),
            AnimationSpec("start_walk_head_down_left", 25),
            AnimationSpec("start_walk_head_down_right", 24),
            AnimationSpec("stop_walk_head_down_left", 25),
            AnimationSpec("stop_walk_head_down_right", 25),
            AnimationSpec("start_walk_left", 16),
            AnimationSpec("start_walk_right", 16),
            AnimationSpec("stop_walk_left", 16),
            AnimationSpec("stop_walk_right", 15),
            AnimationSpec("turn", 161),
            AnimationSpec("walk", 33),
            AnimationSpec("walk_head_down", 81)
            )
        fun getSmallSpecs(): Array<AnimationSpec> {
            return smallSpecs
        }

        fun getDefaultSpecs(): Array<AnimationSpec> {
            return defaultSpecs
        }
        /**
         * Runs in the superclass constructor argument, before any HorseActor property is set.
         */
        private fun buildTrackStack(clips: Array<MovieClip>): TrackStack {
            val result = TrackStack(
                clips
            )
            result.setName("horse_track_stack")
            result.selectTrack("head_down")
            return result
        }
        fun buildClipSet(
            role: Int,
            atlas: TextureAtlas?
        ): ClipSet? {
            if (atlas == null) return null
            val list = ArrayList<MovieClip>()
            // role 0 uses the default specs, role 1 the small ones
            val specs = when (role) {
                0 -> getDefaultSpecs()
                1 -> getSmallSpecs()
                else -> throw IllegalStateException("Unexpected role=$role")
            }
            for (spec in specs) {
                val textures = ArrayList<TextureRegion>()
                for (i in 0 until spec.frameCount) {
                    // Each frame is looked up as the animation name, an underscore, and then
                    // TextUtil's formatting of an index from 0 until frameCount.
                    val textureName = spec.name + "_" + TextUtil.formatFrameNumber(i)
                    val region = atlas.findRegion(textureName)
                        ?: throw IllegalStateException("Required value was null.")
                    textures.add(region)
                }
                val t2 = textures.toTypedArray()
                val clip = MovieClip(t2)
                clip.setName(spec.name)
                // The first frame's folder index sets the scale for the whole clip. An index of -1
                // gives 1; otherwise the scale is that resolution's scale divided by resolution
                // 1's.
                val resolution = t2[0].texture.folderIndex
                val f = if (resolution != -1) {
                    val  b = ResolutionScale
                    b.getScale(resolution).toFloat() / b.getScale(1).toFloat()
                } else 1f
                val clipScale = f
                when (role) {
                    0 -> {
                        // At clip scale 1, scale is 0.5 and the pivot is (14.25, 28); turn shifts
                        // x by 5.5 to 19.75.
                        val scale = clipScale * 1/2f
                        clip.setPivotX(57 * 0.5f * scale)
                        clip.setPivotY(112 * 0.5f * scale)
                        if (spec.name == "turn") {
                            clip.setPivotX(clip.getPivotX() +  11 * scale )
                        }
                    }
                    1 -> {
                        // At clip scale 1, scale is 0.25 and the pivot is (14.75, 20); turn moves
                        // it to (22.75, 19.5).
                        val scale = clipScale * 1/4f
                        clip.setPivotX(59 * scale)
                        clip.setPivotY(80 * scale)
                        if (spec.name == "turn") {
                            clip.setPivotX(clip.getPivotX() +  32 * scale )
                            clip.setPivotY(clip.getPivotY() - 2 * scale)
                        }
                    }
                }
                list.add(clip)
            }
            return ClipSet(list.toTypedArray<MovieClip>())
        }
    }
}
