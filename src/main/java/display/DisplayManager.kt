package display

import rs.lib.mp.pixi.DisplayObject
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

    /**
     * Draws one object and its children, with the stage's projection; returns how many objects
     * were drawn.
     */
    fun renderObject(dob: DisplayObject): Int

    fun dispose()
}
