/*
 * Scripts a pig actor through a judged run. onSetup clears its sign and places it. onStart spawns
 * and positions the pig, adds a script that moves it to a target, and picks a good or bad outcome
 * at random. It then passes sign changes to enqueue between the judge playAnimation calls, so the
 * order of those calls sets when each sign is meant to appear, and finally calls startSequence.
 */
package app.pig.scene

import app.actions.ArenaTarget
import actions.Placement
import choice.SignChoiceList
import flow.SoundTaskHolder
import geom.Position2D
import kotlin.random.Random
import location.Location
import naming.NumberedNames
import app.scene.VillageLandscape
import village.AnimalScript
import village.GoTargetAnimalScript
import village.Pose

class PigRocketLaunchScript : AnimalScript("pig_rocket_launch") {
    /**
     * Saves Z before setLocation and writes it back afterwards, so the pig keeps its current Z
     * value rather than the one the bench location gives.
     */
    private fun resetSignAndRun() {
        this.getPigActor().getSkeleton().setAttachment("sign", "")
        this.getPigActor().setGait("run")
        val oldPosZ = this.getPigActor().getWorldZ()
        this.getPigActor().setLocation(Location.Kind.BENCH)
        this.getPigActor().setWorldZ(oldPosZ)
    }

    private fun applyStartSign(sign: String) {
        this.getPigActor().getSkeleton().setAttachment("sign", sign)
    }

    private fun applyRunSign(sign: String) {
        this.getPigActor().getSkeleton().setAttachment("sign", sign)
    }

    fun getPigActor(): PigActor {
        return this.getArena().getPig()
    }

    override fun onSetup() {
        this.getPigActor().getSkeleton().setAttachment("sign", "")
        this.getPigActor().setLocation(Placement.Mode.initial())
    }

    override fun onStart() {
        if (!this.getPigActor().isSpawned()) {
            this.getPigActor().spawn()
        }

        this.getPigActor().setDirection(2)
        this.getPigActor().setPose(Pose.STAND)
        val missionPos = Position2D(-250.toFloat(), 1221.toFloat())
        this.getPigActor().setWorldPositionXZ(missionPos)
        // The target lies 10 units beyond the landscape's maximum Z, at X 250.
        val climbAfterStartTarget = ArenaTarget(250.toFloat(), VillageLandscape.getMaxZ() + 10.toFloat())
        climbAfterStartTarget.setEnabled(true)
        this.getPigActor().setGait("run")
        this.addScript(GoTargetAnimalScript(climbAfterStartTarget))
        this.playPose(Pose.VERTICAL_FRONT)
        // About 80% of runs are good: a roll of 0.5 gives a good run and 0.85 a bad one. Half of
        // the good runs also flash a false bad sign first, so that happens on about 40% of all
        // runs.
        val roll = Random.nextFloat()
        val isGoodRun = roll < 0.8.toFloat()
        val fakeMistakeOnGoodRunSign = isGoodRun && Random.nextFloat() < 0.5.toFloat()
        // Both signs are drawn on every run, although only one becomes the shown sign; bad_sign
        // also serves as the false sign.
        val good_sign = signChoices.pick()
        val bad_sign = primarySigns.pick()
        val human_sign = if (isGoodRun) good_sign else bad_sign

        // On some good runs a bad score is shown first, before the real one
        if (fakeMistakeOnGoodRunSign) {
            val fakeMistakeSign = bad_sign
            enqueue({ applyRunSign(fakeMistakeSign) })
            this.playAnimation("scene/skates_judge/start_false")
        }

        val start_sign = human_sign
        enqueue({ applyStartSign(start_sign) })
        this.playAnimation("scene/skates_judge/start")
        // A good run plays one of the numbered action animations, and a bad run plays the bad
        // action.
        this.playAnimation(if (isGoodRun) actionNames.random(Random) else "scene/skates_judge/action_bad")
        this.playAnimation("scene/skates_judge/end")
        // Queued after the end animation, so clearing the sign and switching to the bench run come
        // after the judging.
        enqueue({ resetSignAndRun() })
        // A one-shot, interruptible sound task added before startSequence is called.
        val flyUpTaskList = SoundTaskHolder()
        flyUpTaskList.playOnce = true
        flyUpTaskList.setInterrupt(true)
        this.addTask(flyUpTaskList)
        this.startSequence()
    }

    /**
     * primarySigns supplies the bad scores and signChoices the good ones; each entry pairs a
     * weight with the sign text.
     */
    companion object {
        private val actionNames = NumberedNames.create("scene/skates_judge/action_", 6, 1)
        private val primarySigns = SignChoiceList(0.5f to "2", 0.5f to "3")
        private val signChoices = SignChoiceList(
            0.1f to "heart",
            0.1f to "smile",
            0.1f to "troll",
            0.2f to "7",
            0.3f to "9",
            0.5f to "10"
        )
    }
}
