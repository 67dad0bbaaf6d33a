package app.tutorial

/**
 * The size of the tutorial atlas's images: they are drawn at [ATLAS_SCALE] pixels per density
 * pixel, so [get] is the scale that brings them to one stage unit per density pixel; callers
 * multiply it by the stage's UI scale.
 */
object TutorialScale {
    const val ATLAS_SCALE = 2f

    fun get(): Float = 1f / ATLAS_SCALE
}
