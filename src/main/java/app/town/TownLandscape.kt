package app.town

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import landscape.walkinghorses.Area
import landscape.walkinghorses.WalkingHorsesPart
import rs.lib.mp.pixi.DisplayObjectContainer
import town.cat.BrowseScript
import town.cat.Cat
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The Town landscape ([NativeLandscapeIds.TOWN]), 1786 by 1200 with its horizon at 388: its view,
 * the walking horses crossing the two meadows below the town and the town cat browsing its street.
 * Its art is missing, as the village's.
 */
class TownLandscape : Landscape() {
    lateinit var horses: WalkingHorsesPart
        private set

    lateinit var cat: Cat
        private set

    override fun doInit() {
        val lit = LandscapeController(this)
        view = lit
        horses = WalkingHorsesPart("horses", NativeLandscapeIds.TOWN).apply {
            // Two meadows, so two horses may walk at once.
            areas = arrayListOf(Area(100f, 1686f, 1100f), Area(1686f, 100f, 1000f))
        }
        lit.rootPart.add(horses)

        // The cat's world is the town's width; it browses within Cat.wanderStepRange of it. Its
        // street runs along the horizon, inside the view, and the cat joins it before it is placed
        // (joining moves it, Cat.doAdded), so that it walks and sits where it shows.
        val s = lit.getVectorScale()
        val street = DisplayObjectContainer().apply {
            name = "catStreet"
            y = requireInfo().manifest.horizonLevel * s
        }
        lit.viewPart.getContainer().addChild(street)
        cat = Cat(ActorContext(this, WIDTH * s)).apply {
            randomizeColor()
            street.addChild(this)
            setStartX(vectorScale * 0.07f)
        }
        cat.runScript(BrowseScript(cat).apply {
            leftBound = Cat.wanderStepRange.min * cat.vectorScale
            rightBound = Cat.wanderStepRange.max * cat.vectorScale
        })
    }

    companion object {
        const val WIDTH = 1786f
    }
}
