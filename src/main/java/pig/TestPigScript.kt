package pig

import creature.TestScript

/**
 * The pig's test scene: its gaits, the sled ride and the skate judge's signs.
 */
class TestPigScript : TestScript(
    "test_pig", "walk", "run", "sled/idle", "sled/wave", "scene/skates_judge/start", "scene/skates_judge/end"
)
