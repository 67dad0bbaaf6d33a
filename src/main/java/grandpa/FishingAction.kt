package grandpa

import app.actions.Arena

/**
 * Sounds of grandpa fishing, in summer and through the ice.
 */
class FishingAction(arena: Arena) : ActivitySounds(arena, mapOf(
    "float" to "fishing/float.ogg",
    "water_catch" to "fishing/water_catch.ogg",
    "bucket" to "fishing/bucket.ogg",
    "throw" to "fishing/throw.ogg",
    "ground_touch" to "fishing/ground_touch.ogg",
    "drinking_cola" to "fishing/drinking_cola.ogg"
))
