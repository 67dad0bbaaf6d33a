package horse

import app.actors.BirdActor
import creature.TestScript

/**
 * The flying horse's test scene: its gaits and the tail and head overlays.
 */
class TestHorseScript : TestScript("test_horse", "walk", "grot", "canter", "run", "fly", *BirdActor.overlayAnimations())
