package grandpa

import app.actions.Arena

/**
 * Sounds of grandpa playing patty-cake.
 */
class PattyCakeAction(arena: Arena) : ActivitySounds(arena, mapOf(
    "clap" to "patty_cake/clap.ogg",
    "clap_double" to "patty_cake/clap_double.ogg",
    "after_candy_pass" to "patty_cake/after_candy_pass.ogg"
))
