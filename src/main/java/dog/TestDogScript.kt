package dog

import creature.TestScript

/**
 * The dog's test scene: it shakes itself, barks and makes friends.
 */
class TestDogScript : TestScript("test_dog", "idle/shakes_off", "idle/barks", "idle/be_friends")
