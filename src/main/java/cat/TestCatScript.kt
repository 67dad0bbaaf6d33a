package cat

import creature.TestScript
import village.cat.Cat

/**
 * The cat's test scene: it shakes itself, then plays its sitting and resting idles.
 */
class TestCatScript : TestScript("test_cat", "idle/shakes_off", *Cat.getSitFrames(), *Cat.getLieRestFrames())
