package animal

import arena.ArenaLayer

/**
 * The layer of a scene small animals passing by are drawn in.
 */
class AnimalLayer : ArenaLayer("animals")
