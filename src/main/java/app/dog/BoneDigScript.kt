/*
 * Plays the start of a bone dig and usually leaves the dog holding a bone. One run in five plays
 * one of two alternate start animations and ends with nothing attached. Otherwise it plays a start
 * animation, a repeating idle and a bone attachment on the mouth slot, then a callback records the
 * bone on the dog.
 */
package app.dog

import chance.Chance
import dogtrack.IdleTrack
import dogtrack.SlotAttachmentTrack
import kotlin.random.Random

class BoneDigScript : ScriptBase() {
    override fun onStart() {
        if (Random.nextFloat() < 0.2f) {
            addTrack(AnimSoundEvent(Chance.pick(arrayOf("scene/digs/bone_start_happy_back_lick", "scene/digs/bone_start_happy_back_sniff"))))
            finishWhenIdle()
            return
        }
        addTrack(AnimSoundEvent(if (Random.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy"))
        val idle = IdleTrack("idle/default")
        idle.setRepeat(true)
        addTrack(idle)
        addTrack(SlotAttachmentTrack("mouth", "bone_1"))
        addCallback { _ ->
            getDog().setAccessory(DogActor.AccessoryType.BONE)
            getDog().setAccessoryItem(null)
            // The bone is recorded at the dog's current X and level id.
            getDog().setBone(DogActor.BoneData(getDog().worldX, getDog().getLevelId()))
        }
        finishWhenIdle()
    }

    /**
     * A zero mix duration makes animations switch with no blending.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return 0.0f
    }
}
