package cat

import app.Directions
import app.actions.ArenaTarget
import landscape.LandscapePlace
import village.GoTargetAnimalScript
import village.Pose
import village.cat.CatScript

/**
 * The cat in boots.
 */
object CatBoots {
    /**
     * The cat walks across the village in boots, in [direction] (1 left, 2 right), above the road:
     * it comes in from the side behind it and walks off on the other side, then takes its boots
     * off.
     */
    class Walk(private val direction: Int) : CatScript("cat_boots") {
        override fun doStart() {
            val cat = this.cat
            cat.setLocation(LandscapePlace.Ids.ABOVE_ROAD)
            cat.direction = direction
            cat.worldX = cat.getOffViewportWorldX(Directions.opposite(direction))
            cat.isVisible = true
            cat.applySkin("boots")
            setPose(Pose.STAND)
            val target = ArenaTarget(cat.getOffViewportWorldX(direction))
            target.isIgnoreBounds = true
            queueScript(GoTargetAnimalScript(target))
            addFrameListener { cat.restoreDefaultSkin() }
            finish()
        }
    }
}
