package bird

import app.actions.ScriptArenaActor
import core.Directions
import geom.Vector3
import village.bird.Bird
import village.bird.BirdFlyAnimation

/**
 * The flight of a bird the caller put on the stage: it flies on the way it faces, flapping, until
 * it is far off the viewport; then it is disposed (and so leaves the stage).
 */
class BirdRunScript : ScriptArenaActor("bird_run") {
    override fun doStart() {
        val bird = getArenaActor() as Bird
        val flight = BirdFlyAnimation(bird)
        flight.setVelocity(Vector3(Directions.getSign(bird.direction), 0f, 0f))
        add(flight)
    }

    override fun doFinish() {
        getArenaActor().dispose()
    }
}
