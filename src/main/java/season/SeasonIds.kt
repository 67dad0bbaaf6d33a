package season

import context.LandscapeContext

/**
 * The season ids: the names of a landscape's season files.
 */
object SeasonIds {
    const val WINTER = LandscapeContext.WINTER
    const val SPRING = LandscapeContext.SPRING
    const val SUMMER = LandscapeContext.SUMMER
    const val AUTUMN = LandscapeContext.AUTUMN

    val ALL: Set<String> = linkedSetOf(WINTER, SPRING, SUMMER, AUTUMN)
}
