package app.village.moroz

import app.actions.ScriptArenaActor
import app.scene.VillageArena
import app.tasks.ScriptTask
import motion.Direction
import random.RandomUtil

abstract class MorozSceneBase(id: String): ScriptArenaActor(id) {
    val arena: VillageArena
        get() = actorRuntime as VillageArena
    protected var gift: Gift? = null
    protected var ded: DedSceneBase? = null

    protected fun spawnGift() {
        val gift = Gift(arena)
        gift.state = Gift.GiftState.DROPPING
        gift.direction =
            Direction.random()
        gift.type =
            RandomUtil.randomItem(Gift.typeList())
        this.gift = gift

        // The gift's own script runs as a task of this scene.
        add(ScriptTask(gift.createScript()))
    }

    /**
     * Disposes a gift this scene still holds, then cancels and clears the greeting so a later
     * cancel cannot reach an old scene.
     */
    override fun finish() {
        gift?.dispose()
        super.finish()
        ded?.cancel()
        ded = null
    }
}
