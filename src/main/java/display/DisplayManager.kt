package display

import rs.lib.mp.pixi.StageRoot

/**
 * Draws a stage's root each frame.
 */
interface DisplayManager {
    fun setRoot(root: StageRoot?)

    /**
     * Draws the root; returns how many objects were drawn.
     */
    fun render(): Int

    fun dispose()
}
