package character

import app.tasks.ScriptAction
import game.skate.HumanActor

/**
 * Small steps of a character's scene.
 */
class ActorScripts private constructor() {
    /**
     * The human stops and turns to [direction] (1 left, 2 right).
     */
    class Turn(private val direction: Int) : ScriptAction() {
        override val name: String
            get() = "turn($direction)"

        override fun doStart() {
            val human = script.getArenaActor() as HumanActor
            human.stopWalk()
            human.direction = direction
            finish()
        }
    }
}
