/*
 * Plays the gift's drop from the sleigh. doStart shows the gift, marks it dropping, runs its
 * script and the drop animation with a sound, then queues landGift. landGift marks the gift
 * waiting for unwrap, registers it with the arena's gift controller, moves it onto the above-road
 * layer at a projected landing x and finishes the scene. doFinish disposes the gift only when the
 * controller does not hold it.
 */
package app.village.moroz

import app.actions.ScriptArenaActor
import village.VillageArena
import app.tasks.AnimTask
import app.tasks.ScriptTask
import geom.Point
import script.Script
import village.VillageLayers

class MorozGiftDrop(
    private val moroz: GrandfatherFrost,
): ScriptArenaActor(ID) {
    private val arena: VillageArena
        get() = actorRuntime as VillageArena
    private val gift: Gift
        get() = actor as Gift

    override fun doStart() {
        gift.isVisible = true
        gift.state = Gift.GiftState.DROPPING

        add(ScriptTask(gift.createScript()))
        val dropTask = AnimTask(animName = "gift_moroz")
        dropTask.setSound(arena.createSound("village/snow_drop.ogg"))
        add(dropTask)
        queueCallback(::landGift)
    }

    private fun landGift(it: Script) {
        gift.state = Gift.GiftState.WAITING_FOR_UNWRAP
        arena.giftController.add(gift)

        val projector = view.getProjector()
        // The landingPos x offset is mirrored by direction and scaled; e.g. with scale 1 and sign
        // -1 the gift lands 1432.5 to the right of worldX.
        val landingX = gift.worldX + landingPos.coords()[0] * gift.projectionScale * gift.directionSign
        gift.layer = layer
        gift.x = projector.projectX(landingX, moroz.worldZ)
        gift.worldZ = layerMap.get(gift.layer).getZ() - 1f

        gift.setAnimation("idle")

        finish()
    }

    override fun doFinish() {
        if (!arena.giftController.contains(gift)) {
            gift.dispose()
        }
    }

    companion object {
        const val ID = "gift_moroz_drop"
        private val layer = VillageLayers.Layer.ABOVE_ROAD
        private val landingPos = Point(-1432.5f, -110f)
    }
}
