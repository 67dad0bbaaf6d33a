package smoke

import arena.ArenaLayer

/**
 * The layer of a scene chimney and fire smoke is drawn in.
 */
class SmokeEffects : ArenaLayer("smoke")
