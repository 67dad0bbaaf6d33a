package res

import app.R

/**
 * Resource ids the host reads by name.
 */
object ResIds {
    /**
     * A bool: whether the window draws under the system bars (immersive).
     */
    val immersiveEnabled: Int
        get() = R.bool.immersive_enabled
}
