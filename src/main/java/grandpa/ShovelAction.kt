package grandpa

import app.actions.Arena

/**
 * Sounds of grandpa digging with the shovel.
 */
class ShovelAction(arena: Arena) : ActivitySounds(arena, mapOf(
    "snd_spade_tick" to "spade_tick.ogg",
    "snd_ground_drop" to "ground_drop.ogg",
    "snd_ru/hoo" to "ru/hoo.ogg"
))
