package horse

import app.Directions
import creature.GaitScript
import landscape.LandscapePlace

/**
 * The horse draws the cart along the road: it comes in beyond the viewport side behind it and
 * walks across to beyond the other side. Harnessed ([setHarnessed]), the cart is drawn with it
 * (its track 1 "cart" loop).
 */
class HorseCartScript : GaitScript("walk") {
    private var harnessed = false

    fun setHarnessed() {
        harnessed = true
    }

    override fun doStart() {
        val horse = getArenaActor()
        horse.setLocation(LandscapePlace.Ids.ROAD)
        horse.worldY = 0f
        horse.direction = Directions.random()
        horse.snapToEntry()
        if (harnessed) horse.playAnimation(1, "cart", loop = true)
        super.doStart()
    }

    override fun doFinish() {
        super.doFinish()
        if (harnessed) getArenaActor().clearAllTracks()
    }
}
