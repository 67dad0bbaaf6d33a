package grandpa

import engine.startTrack
import game.skate.WalkAnimations

/**
 * Sends grandpa home and out again: he walks to the door and enters ([ReturnHomeTask]), stays
 * inside for a while by [mode] ([StayHomeTask]; mode 1 comes out at once) and leaves home again
 * ([LeaveHomeTask]).
 */
class DirectScript(private val mode: Int) : GrandpaScript() {
    override fun createTasks() {
        addTask(ReturnHomeTask())
        if (mode != 1) {
            addTask(StayHomeTask(stayTime(mode)))
        }
        addTask(LeaveHomeTask())
    }

    /**
     * Walks the human to the door and lets him in; nothing to do when he is home already.
     */
    class ReturnHomeTask : WalkAnimations.Task() {
        override fun onEnter() {
            val human = owner
            if (human.isHidden) {
                finish()
                return
            }
            val door = human.getDoorPoint().coords()
            script.taskRunner.addNext(WalkAnimations.WalkTask(door[0]), human.createEntryTask())
            finish()
        }
    }

    /**
     * Keeps the human hidden at home for [seconds] (NaN: until the script ends).
     */
    class StayHomeTask(private val seconds: Float) : WalkAnimations.Task() {
        override fun onEnter() {
            owner.setVisible(false)
            owner.vx = 0f
            timeLeft = seconds
        }
    }

    /**
     * Shows the human at the door playing his home-out animation with the door's, then sends him
     * walking to a random spot.
     */
    class LeaveHomeTask : WalkAnimations.Task() {
        override fun onEnter() {
            val human = owner
            val door = human.getDoorPoint().coords()
            human.activateActor()
            human.worldX = door[0]
            human.worldZ = door[1]
            human.direction = 2
            val anims = human.resolveAnimName(0)
            val entry = human.spineController.startTrack(0, anims.first, false)
            val doorEntry = human.getVillageArena().house.startDoorAnimation(anims.second, human.timeScale)
            if (entry != null && doorEntry != null) {
                human.trackLinks.add(Pair(entry, doorEntry))
            }
            if (timeLeft.isNaN()) {
                timeLeft = if (entry != null) entry.trackDuration / human.timeScale else 0f
            }
            script.taskRunner.addNext(WalkAnimations.WalkTask(human.pickWalkTargetX()))
        }
    }

    companion object {
        /**
         * Seconds spent at home: mode 0 a minute, 3 half a minute, 4 two minutes, 5 (debug) five
         * seconds, others ten.
         */
        fun stayTime(mode: Int): Float = when (mode) {
            0 -> 60f
            3 -> 30f
            4 -> 120f
            5 -> 5f
            else -> 10f
        }
    }
}
