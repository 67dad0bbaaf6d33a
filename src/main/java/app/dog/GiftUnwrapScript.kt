/*
 * Takes a gift out of the yard and plays the dog opening it, then runs with the meat in its mouth.
 * The open animation plays a random paper sound on each "snd" event. After the meat's load task, a
 * callback attaches the meat to the mouth slot, queues chew and run tracks and waits 15 seconds.
 * onFinish detaches the meat and clears track 1. GiftUnwrapAction is the gift flight that creates
 * this script.
 */
package app.dog

import dogtrack.ChewTrack
import dogtrack.RunTrack
import app.village.moroz.Gift
import track.LoadTrack
import track.SpineAnimationTrack
import kotlin.random.Random

class GiftUnwrapScript(private val gift: Gift) : ScriptBase("dog_unwrap_gift") {
    init {
        setCancelable(false)
    }

    override fun onStart() {
        getYard().getGifts().remove(gift)
        gift.dispose()
        val trackEntry =
            SpineAnimationTrack("gift/open_meat").apply {
                setOnEvent { name ->
                    if (name == "snd") {
                        this@GiftUnwrapScript.getSoundController().play(DogActor.getPaperSoundNames().random(Random))
                    }
                }
            }
        addTrack(trackEntry)
        startUnwrap()
    }

    override fun onFinish() {
        getDog().getSpineObject().removeSkeletonFromSlot("mouth")
        getDog().getMeat().removeFromParent()
        getDog().clearTrack(1)
    }

    override fun onSkip(): Boolean {
        getActor().setVisible(false)
        return true
    }

    private fun startUnwrap() {
        addTrack(LoadTrack(getDog().getMeat().getLoadTask()))
        // Queued after the LoadTrack, so the meat actor is set up only after its load task.
        addCallback { _ ->
            val f = getDog().getMeat()
            f.getSpineObject().setPlaying(true)
            f.setVisible(false)
            f.setAnimation("run", true)
            getYard().getContainer().addChild(f)
            getDog()
                .getSpineObject()
                .attachActorToSlot(
                    "mouth",
                    "mouth",
                    0f,
                    getDog().getMeat().getScale() / getDog().getScale(),
                    -45f,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    true,
                    getDog().getMeat()
                )
            getDog().playOnTrack(1, "meat_track")
            addTrack(ChewTrack.create(2))
            addTrack(RunTrack("run"))
            val eatTrack = ChewTrack()
            eatTrack.setEndless(true)
            addTrack(eatTrack)
            addWait(15000L)
            finishWhenIdle()
        }

    }

    companion object {
    }

    class GiftUnwrapAction(private val dog: DogActor, gift: Gift) : Gift.GiftFlight(gift) {
        init {
            if (gift.getSide() == 1) {
                // Only for side 1, the target moves 786 units against the gift's direction sign,
                // scaled by the dog's vector scale, e.g. sign 1 and scale 0.5 shift it by -393.
                setTargetX(getTargetX() + gift.getDirectionSign() * -786f * dog.getVectorScale())
            }
            setScriptFactory { GiftUnwrapScript(gift) }
        }
    }
}
