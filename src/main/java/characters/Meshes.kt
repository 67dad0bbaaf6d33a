package characters

import app.scene.ActorFactory
import spine.actor.SpineActor

/**
 * Loads the prop [skeleton] of the folder [fileName] (e.g. grandpa's mower) playing [animation]
 * at [scale]; it is added to the arena, hidden, once loaded.
 */
fun ActorFactory.setMesh(fileName: String, skeleton: String, animation: String, scale: Float): SpineActor =
    createActor(fileName, skeleton, animation, scale)
