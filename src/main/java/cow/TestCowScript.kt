package cow

import creature.TestScript

/**
 * The cow's test scene: eating and walking.
 */
class TestCowScript : TestScript("test_cow", *GrazingActor.idleAnimations(), "walk")
