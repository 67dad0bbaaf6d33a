/*
 * Starts the house door animation at the human's time scale, counts its scaled length down by each
 * tick's time, and finishes when it runs out; Open and Close fix the name.
 */
package human

import app.tasks.ScriptAction
import game.skate.WalkAnimations

/**
 * Plays the house door's animation [animName] and ends when it has played.
 */
open class DoorScript(private val animName: String) : ScriptAction() {
    private var timeLeft = 0f

    override val name: String
        get() = "door $animName"

    override fun doStart() {
        val human = (script as WalkAnimations).human
        val entry = human.getVillageArena().house.startDoorAnimation(animName, human.timeScale)
        // No animation found gives 0, so the action ends at once; a 2-second track at time scale 2
        // lasts 1 second.
        timeLeft = if (entry != null) entry.trackDuration / human.timeScale else 0f
        if (timeLeft <= 0f) finish()
    }

    override fun doTick(f: Float) {
        timeLeft -= f
        if (timeLeft <= 0f) finish()
    }

    class Open : DoorScript("open")

    class Close : DoorScript("close")
}
