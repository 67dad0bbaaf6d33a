package app.town

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import landscape.walkinghorses.Area
import landscape.walkinghorses.WalkingHorsesPart
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The Town landscape ([NativeLandscapeIds.TOWN]), 1786 by 1200 with its horizon at 388: its view
 * and the walking horses crossing the two meadows below the town. Its art is missing, as the village's.
 */
class TownLandscape : Landscape() {
    lateinit var horses: WalkingHorsesPart
        private set

    override fun doInit() {
        val lit = LandscapeController(this)
        view = lit
        horses = WalkingHorsesPart("horses", NativeLandscapeIds.TOWN).apply {
            // Two meadows, so two horses may walk at once.
            areas = arrayListOf(Area(100f, 1686f, 1100f), Area(1686f, 100f, 1000f))
        }
        lit.rootPart.add(horses)
    }
}
