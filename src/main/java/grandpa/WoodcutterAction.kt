package grandpa

import app.actions.Arena

/**
 * Sounds of grandpa chopping wood.
 */
class WoodcutterAction(arena: Arena) : ActivitySounds(arena, mapOf(
    "snd" to "woodcutter/chop.ogg"
))
