package app.village.moroz

import sound.Sound
import village.VillageArena

/**
 * The layer holding the gifts dropped in the village.
 */
val VillageArena.giftController: GiftContainer
    get() = dustLayer

/**
 * A sound of the arena's sound manager; [path] is under the sound assets, e.g.
 * "village/snow_drop.ogg".
 */
fun VillageArena.createSound(path: String): Sound = soundManager.getSound(path)
