package app.animation

import app.scene.VillageLandscape

/**
 * Tells the actors of the village [landscape] whether its animations are idle: while the
 * landscape is not played, they start nothing new.
 */
class AnimationHelper(private val landscape: VillageLandscape) {
    fun isIdle(): Boolean = !landscape.isPlay
}
