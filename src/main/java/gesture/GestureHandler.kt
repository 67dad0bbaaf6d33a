package gesture

import rs.lib.mp.pixi.DisplayObject

/**
 * Handles the gestures made on a screen of the HUD; callers so far only create it for the screen.
 */
class GestureHandler(val host: DisplayObject)
