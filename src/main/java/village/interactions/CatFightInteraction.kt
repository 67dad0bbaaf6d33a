package village.interactions

import app.actions.ArenaActor
import app.actions.ArenaTarget
import app.actions.Level.LevelId
import app.tasks.PlayAnimationTask
import app.tasks.ScriptTask
import spine.actor.SpineActor
import village.cat.Cat
import village.common.AnimalDirection

/**
 * Two cats face each other: the first ([actor]) stays where it is, the second ([cat]) walks up to
 * it from the side it faces.
 */
class CatFightInteraction(private val actor: ArenaActor, private val cat: Cat) {
    val levelId: LevelId = actor.getLevelId()

    val direction: Int = actor.direction

    /**
     * The first cat's part: it turns to its rival and shakes itself.
     */
    inner class StartCommand : ScriptTask() {
        override fun getTypeName() = "CatFightStart"

        override fun queuePoseChanges() {
            actor.direction = direction
            owner.commandProcessor.add(0, PlayAnimationTask("idle/shakes_off"))
            finish()
        }
    }

    /**
     * Where the second cat stops: [FIGHT_DISTANCE] ahead of the first, facing it.
     */
    inner class SecondCatTarget : ArenaTarget(
        actor.worldX + AnimalDirection.sign(direction) * FIGHT_DISTANCE * (actor as SpineActor).projectionScale,
        levelId
    ) {
        init {
            this.direction = AnimalDirection.opposite(this@CatFightInteraction.direction)
            isIgnoreBounds = true
        }
    }

    companion object {
        const val FIGHT_DISTANCE = 120f
    }
}
