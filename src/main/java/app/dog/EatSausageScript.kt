/*
 * Stands the dog, puts an empty attachment on the mouth slot, plays the sausage-eating animation
 * and then clears the held accessory.
 */
package app.dog

import dogtrack.SlotAttachmentTrack
import posture.Posture

class EatSausageScript : ScriptBase() {
    override fun onStart() {
        setPosture(Posture.STAND)
        addTrack(SlotAttachmentTrack("mouth", ""))
        playAnimation("grandpa/eat/eat_one_sosiska")
        addCallback { _ ->
            getDog().setAccessory(DogActor.AccessoryType.NONE)
        }
        finishWhenIdle()
    }

    /**
     * The accessory is also cleared on finish, in addition to the callback queued after the
     * animation.
     */
    override fun onFinish() {
        getDog().setAccessory(DogActor.AccessoryType.NONE)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        return 0f
    }

    companion object
}
