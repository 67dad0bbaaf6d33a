package res

import app.R

/**
 * Colour resource ids the UI reads.
 */
object Colors {
    /**
     * The mask of showcases.
     */
    val showcase: Int
        get() = R.color.showcase
}
