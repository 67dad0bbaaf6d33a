package interaction

import app.Directions
import app.dog.InteractionScript
import app.dog.ScriptBase
import human.Human
import posture.Posture
import script.Script

/**
 * The dog's part of an interaction with [human], asked for by [request] and answered by the
 * human's script [responder]: the dog gets up, faces the human and makes friends. When it is
 * over, the human's part ends too.
 */
class DogHumanInteractionScript(
    private val request: InteractionScript,
    private val responder: Script,
    private val human: Human
) : ScriptBase("dog_human_interaction") {
    override fun onStart() {
        setPosture(Posture.STAND)
        addCallback { _ ->
            val dog = getDog()
            dog.direction = if (human.worldX < dog.worldX) Directions.LEFT else Directions.RIGHT
        }
        playAnimation("idle/be_friends")
        finishWhenIdle()
    }

    override fun onFinish() {
        if (!responder.isFinished) responder.finish()
    }

    override fun toString(): String = "DogHumanInteractionScript(${request.getHuman().name})"
}
