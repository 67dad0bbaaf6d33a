package app.village.moroz

import village.VillageLayers

/**
 * The village depth bands the holiday scenes place their actors on.
 */
internal val layerMap: VillageLayers
    get() = VillageLayers
