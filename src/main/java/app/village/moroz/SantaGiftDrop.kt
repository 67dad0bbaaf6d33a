/*
 * Plays a gift drop at a given landing x. doStart shows the gift on the above-road layer, marks it
 * dropping, runs the drop animation with its sound at volume 2 and queues landGift. landGift marks
 * the gift waiting for unwrap, registers it with the arena's gift controller and finishes.
 * doFinish disposes the gift only if the controller does not hold it.
 */
package app.village.moroz

import app.actions.ScriptArenaActor
import village.VillageArena
import app.tasks.AnimTask
import game.skate.HumanActor
import geom.Point
import script.Script
import village.VillageLayers

class SantaGiftDrop(
    private val animDrop: String,
    private val landingPos: Point,
): ScriptArenaActor(ID_GIFT_SANTA_DROP) {
    val arena: VillageArena
        get() = actorRuntime as VillageArena
    val gift: Gift
        get() = actor as Gift

    /**
     * Any name but the two drop animations throws IllegalStateException; the magic drop picks a
     * random human sound on each call.
     */
    fun soundForAnim(animName: String): String =
        when (animName) {
            "gift_santa_hard" -> "village/snow_drop.ogg"
            "gift_santa_magic" -> "${HumanActor.soundNames().random()}.ogg"
            else -> error("Unexpected animName=$animName")
        }

    override fun doStart() {
        gift.isVisible = true
        gift.worldX =
            landingPos.coords()[0]
        gift.layer = VillageLayers.Layer.ABOVE_ROAD
        gift.state = Gift.GiftState.DROPPING

        val dropTask = AnimTask(animName = animDrop)
        dropTask.setSound(arena.createSound(soundForAnim(animDrop)))
        dropTask.setSoundVolume(2f)
        add(dropTask)
        queueCallback(::landGift)
    }

    private fun landGift(it: Script) {
        gift.state = Gift.GiftState.WAITING_FOR_UNWRAP
        arena.giftController.add(gift)

        finish()
    }

    override fun doFinish() {
        if (!arena.giftController.contains(gift)) {
            gift.dispose()
        }
    }

    companion object {
        const val ID_GIFT_SANTA_DROP = "gift_santa_drop"
    }
}
