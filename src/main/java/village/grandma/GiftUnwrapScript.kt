/*
 * Walks grandma up beside a gift, plays her phone-opening action with its sound cues, then waits
 * and finishes. When the script completes, the gift is removed from the scene's gift state and
 * disposed. GrandmaGiftItem wraps a gift so that its action starts this script, and the companion
 * holds the callbacks the script hands out.
 */
package village.grandma

import village.Animal
import app.geom.Point
import app.locale.Cfg
import app.move.MoveToScript
import village.grandma.GrandmaGiftAction
import app.village.moroz.Gift
import rs.lib.mp.spine.SpineTrackEntry
import app.tasks.ScriptTask

class GiftUnwrapScript(private val gift: Gift) : GrandmaBase("grandma_unwrap_gift") {
    override fun canAcceptScriptRequest(baseAnim: String): Boolean = false

    override fun doStart() {
        // The target sits beside the gift on the side given by its direction sign: with sign 1 and
        // projection scale 2, x is worldX minus 50.6, and z is one unit past worldZ.
        runScript(MoveToScript(Point(
            gift.worldX + gift.directionSign * -25.3f * grandma.projectionScale,
            gift.worldZ + 1f
        )))
        // Registered before the action runs, so the gift is cleaned up when the script completes.
        onAddCompletion { finishGift(this) }

        val open = village.grandma.GrandmaGiftAction("gift/open_phone")
        open.onTrackEnded     {
            onOpenTrackEnded(this, it)
        }
        open.onSound {
            playSoundCue(this, it)
        }
        runScript(open)

        queueWait(1_000)
        onFinish()
    }

    class GrandmaGiftItem(
        private val grandma: Grandma,
        gift: Gift
    ) : Gift.GiftFlight(gift) {
        init {
            // Only type 4 gifts are shifted: first by the same offset the walk uses, then by 100
            // more against the direction sign.
            if (gift.type == 4) {
                x += gift.directionSign * -25.3f * grandma.projectionScale
                x -= gift.directionSign * 100
            }

            setAction { GiftUnwrapScript(gift) }
        }
    }

    /**
     * Grandma's unwrapping of [gift] as a step of her script.
     */
    class GrandmaGiftAction(grandma: Grandma, gift: Gift) : ScriptTask(GrandmaGiftItem(grandma, gift))

    companion object {
        private val clapSounds = Animal.soundsFor("village/soft_clap_", 5, 1)

        private fun playSoundCue(script: GiftUnwrapScript, name: String) {
            // Cue names not listed here play nothing.
            when (name) {
                "tap" -> {
                    script.arenaActor.playSound("village/feature_phone_tap")
                    script.arenaActor.playSoundLater(500, "village/phone_long_tone")
                }
                "clap" -> script.arenaActor.playSound(clapSounds.random())
                "meow" -> script.arenaActor.playSound("village/meow_mi_1")
                "hello" -> script.arenaActor.playSound(
                    if (script.viewContext.context.locale.culture == Cfg.RUSSIA) "village/grandma_kisonka"
                    else "village/grandma_hello_mi_1")
            }
        }

        private fun onOpenTrackEnded(script: GiftUnwrapScript, entry: SpineTrackEntry) {
            script.grandmaActor.completeAction()
        }

        private fun finishGift(script: GiftUnwrapScript) {
            script.scene.giftState.removeGift(script.gift)
            script.gift.dispose()
        }
    }
}
