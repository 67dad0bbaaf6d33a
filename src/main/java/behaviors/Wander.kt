package behaviors

import app.motion.WalkToPointAction
import geom.Vector2
import kotlin.random.Random

/**
 * The human strolls to somewhere about the spot [spotId] (up to 100 to either side).
 */
class Wander(spotId: Int) : WalkToPointAction(spotId, Vector2(Random.nextFloat() * 200f - 100f, 0f))
