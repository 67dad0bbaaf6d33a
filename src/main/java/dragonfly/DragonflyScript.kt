package dragonfly

import animal.PassByScript

/**
 * A dragonfly darts in over the meadow, hovers a moment and darts off the other side.
 */
class DragonflyScript : PassByScript("dragonfly", 250f, -90f, "meadow", "fly", "hover", 700L..2500L)
