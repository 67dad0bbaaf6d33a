package cat

import app.actions.ArenaTarget
import app.actions.Level.LevelId
import app.dog.RoofAction
import landscape.LandscapePlace
import village.GoTargetAnimalScript
import village.Pose
import village.VillageArena
import village.cat.CatScript
import kotlin.random.Random

/**
 * The cat on the house's roof.
 */
object CatRoof {
    /**
     * The cat walks to the house of [village] and climbs onto its roof; the dog barks up at it, and
     * after a while the cat climbs down again.
     */
    class Climb(private val village: VillageArena) : CatScript("cat_roof") {
        override fun doStart() {
            val cat = this.cat
            // A cat on no place of the village (just cleared) walks above the road.
            if (cat.getLevelId() == LevelId.default()) cat.setLocation(LandscapePlace.Ids.ABOVE_ROAD)
            cat.isVisible = true
            setPose(Pose.STAND)
            val target = ArenaTarget(village.house.house.worldX)
            target.isIgnoreBounds = true
            queueScript(GoTargetAnimalScript(target))
            queueSceneAnimation("scene/roof/climb_up")
            addFrameListener { village.dog.whenReady { village.dog.runScript(RoofAction()) } }
            queueSceneAnimation("scene/roof/idle")
            queueWait(Random.nextLong(3000L, 8000L))
            queueSceneAnimation("scene/roof/climb_down")
            finish()
        }
    }
}
