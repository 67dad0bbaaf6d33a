package animation

import platform.BuildFlags

/**
 * The speed the landscape's animations play at.
 */
object AnimationSpeed {
    /**
     * The app clock's speed (1 normally).
     */
    fun getTimeScale(): Float = BuildFlags.clock.getSpeed()
}
