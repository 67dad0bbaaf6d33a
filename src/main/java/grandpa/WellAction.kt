package grandpa

import app.actions.Arena

/**
 * Sounds of grandpa drawing water at the well.
 */
class WellAction(arena: Arena) : ActivitySounds(arena, mapOf(
    "put_buckets" to "well/put_buckets.ogg",
    "rotate_well_handle" to "well/rotate_well_handle.ogg",
    "pour_water" to "well/pour_water.ogg",
    "step_left" to "well/step_left.ogg",
    "step_right" to "well/step_right.ogg"
))
