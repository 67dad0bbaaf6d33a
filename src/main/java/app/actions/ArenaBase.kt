package app.actions

import app.landscape.tasks.Landscape

/**
 * Keeps the arena given at construction; getBaseArena returns that reference.
 */
abstract class ArenaBase(baseArena: Arena) : Landscape() {
    private val baseArena = baseArena
    fun getBaseArena(): Arena = baseArena
}
