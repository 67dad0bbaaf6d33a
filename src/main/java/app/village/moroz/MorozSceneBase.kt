package app.village.moroz

import app.actions.ScriptArenaActor
import village.VillageArena
import app.tasks.ScriptTask
import app.Directions as Direction
import random.RandomUtil
import rs.lib.mp.pixi.InteractionEvent

abstract class MorozSceneBase(id: String): ScriptArenaActor(id) {
    val arena: VillageArena
        get() = actorRuntime as VillageArena
    protected var gift: Gift? = null
    protected var ded: DedSceneBase? = null

    /**
     * Option bits of the scene; bit n is set for flag n.
     */
    var flags = 0

    fun hasFlag(flag: Int): Boolean = flags and (1 shl flag) != 0

    /**
     * The season the scene plays in, e.g. "winter".
     */
    val sceneName: String
        get() = getArenaActor().context.season

    /**
     * The direction of the scene's actor.
     */
    val direction2: Int
        get() = getArenaActor().direction

    /**
     * How the actor leaves when the scene ends.
     */
    val leaveOptions = LeaveOptions()

    class LeaveOptions {
        var isMoveAway = true
            private set

        fun setMoveAway(value: Boolean) {
            isMoveAway = value
        }
    }

    /**
     * Whether the scene is running while the actor plays.
     */
    fun isActive(): Boolean = isRunning && getArenaActor().isPlayState

    /**
     * Stops the actor where it is.
     */
    protected fun stopActor() {
        getArenaActor().vx = 0f
    }

    open fun doActorTap(e: InteractionEvent) {}

    open fun doPlayChange(play: Boolean) {}

    protected fun spawnGift() {
        val gift = Gift(arena)
        gift.state = Gift.GiftState.DROPPING
        gift.direction =
            Direction.random()
        gift.setType(
            RandomUtil.randomItem(Gift.typeList()))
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
