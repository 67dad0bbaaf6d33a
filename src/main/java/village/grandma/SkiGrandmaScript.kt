package village.grandma

import app.Directions
import game.skate.WalkAnimations
import grandpa.levelId
import grandpa.projectionScale
import util.Choices
import village.Village

/**
 * Grandma skis across the village, on the road or in the backyard, from beyond the view's side
 * behind her to beyond the other; grandpa's ski run takes her level and direction meanwhile.
 */
class SkiGrandmaScript : GrandmaBase("grandma_ski") {
    override fun createTasks() {
        val human = getActor()
        val direction = Directions.random()
        val level = Choices.pick(0.5f to Village.Place.ROAD, 0.5f to Village.Place.BACKYARD)
        human.levelId = level
        human.worldZ = human.getVillageArena().projectionScale.locate(level).z
        human.worldX = human.getOffscreenX(Directions.opposite(direction))
        human.isVisible = true
        addTask(SkiTask(human.getOffscreenX(direction)))
    }

    override fun doStart() {
        createTasks()
        taskRunner.start()
    }

    /**
     * Skis to [targetX] at her walk speed, playing "ski/walk".
     */
    class SkiTask(targetX: Float) : WalkAnimations.WalkTask(targetX) {
        override fun onEnter() {
            super.onEnter()
            owner.setAnimation(0, "ski/walk", true)
        }
    }
}
