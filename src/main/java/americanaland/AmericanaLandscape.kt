package americanaland

import americana.AmericanaStreetLife
import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController

/**
 * The Americana landscape ([yo.lib.mp.model.landscape.NativeLandscapeIds.AMERICANA]): its view with
 * the upper and lower towns, and the street life of their streets. Its art is missing, as the
 * village's.
 */
class AmericanaLandscape : Landscape() {
    private lateinit var upperTown: UpperTown
    private lateinit var lowerTown: LowerTown

    lateinit var streetLife: AmericanaStreetLife
        private set

    fun getUpperTown(): UpperTown = upperTown

    fun getLowerTown(): LowerTown = lowerTown

    override fun doInit() {
        val lit = LandscapeController(this)
        view = lit
        val s = lit.getVectorScale()
        upperTown = UpperTown(s)
        lowerTown = LowerTown(s)
        lit.viewPart.getContainer().addChild(upperTown)
        lit.viewPart.getContainer().addChild(lowerTown)
        streetLife = AmericanaStreetLife("streetLife")
        lit.rootPart.add(streetLife)
    }
}
