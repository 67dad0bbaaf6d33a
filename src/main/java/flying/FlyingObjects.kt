package flying

import arena.ArenaLayer

/**
 * The layer of a scene things flying across the sky (kites, planes, balloons) are drawn in.
 */
class FlyingObjects : ArenaLayer("flying") {
    fun enable() = setEnabled(true)
}
