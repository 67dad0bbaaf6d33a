package effect

import arena.ArenaLayer

/**
 * The layer of a scene short visual effects (splashes, sparks) are drawn in, above the actors.
 */
class EffectLayer : ArenaLayer("effects")
