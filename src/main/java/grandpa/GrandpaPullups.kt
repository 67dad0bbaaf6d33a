/*
 * Runs a pull-up routine on the landscape tree. On each idle pass it queues failed starts,
 * attaches grandpa to the tree's branch slot, then queues a start, a random run of repetitions, a
 * fail and an end, and detaches him afterwards. Every PullUpAnim also sets the same animation on
 * the tree's spine, so tree and grandpa move together. The arena target is built lazily on first
 * use of getTarget.
 */
package grandpa

import app.actions.ArenaTarget
import chance.Dice
import landscape.TreeActor
import rs.core.MpLogger
import script.Script
import tasks.PlayAnimTask

class GrandpaPullups : GrandpaActor2("grandpa_pullups") {
    private val stageLazy = lazy { PullUpsBehavior() }

    init {
        setPendingActivity("activity_pullups")
    }

    private fun resolveStage(): TreeActor = activateActor().getLandscape().getTree()

    override fun getTarget(): ArenaTarget = stageLazy.value

    override fun onThinkIdle() {
        // Weights 0.5, 0.2, 0.1 and 0.05 give zero to three extra failed attempts.
        val failCount = Dice.pickWeighted(
            0.5f to 0,
            0.2f to 1,
            0.1f to 2,
            0.05f to 3
        )
        if (!MpLogger.rd) {
            var i = 0
            // Inclusive loop that adds failCount + 1 start_fail animations, e.g. one for failCount
            // 0 and four for failCount 3.
            while (i <= failCount) {
                addTaskActor(PullUpAnim("pull_up/start_fail"))
                if (i == failCount) break
                i++
            }
        }
        // Attaching is queued after the failed starts and before the real start.
        queueCallback { showBranch() }
        addTaskActor(PullUpAnim("pull_up/start"))
        val loopCount = Dice.nextLong(2L, 20L)
        var i = 0L
        // Also inclusive: with loopCount 2, three default repetitions are queued.
        if (i <= loopCount) {
            while (true) {
                addTaskActor(PullUpAnim("pull_up/default"))
                if (i == loopCount) break
                i++
            }
        }
        addTaskActor(PullUpAnim("pull_up/fail"))
        addTaskActor(PullUpAnim("pull_up/end"))
        queueCallback { hideBranch() }
        scheduleIdle()
    }

    private fun showBranch() {
        // The attach waits until the tree has loaded and uses the branch_behind_trunk slot with
        // offsets 40 and 170.
        resolveStage().onLoaded {
            resolveStage().attachActorToSlot(getGrandpa(), "branch_behind_trunk", "branch_behind_trunk", 40f, 170f)
        }
    }

    private fun hideBranch() {
        val target = getGrandpa()
        val stage = resolveStage()
        // Checking first avoids detaching when the attach never ran, e.g. when the tree had not
        // loaded yet.
        if (stage.hasAttachedActor(target)) {
            stage.detachActor(target)
        }
    }

    /**
     * Detaches again here so grandpa is not left on the tree if the script ends during the
     * routine.
     */
    override fun onFinish() {
        val target = getGrandpa()
        val stage = resolveStage()
        if (stage.hasAttachedActor(target)) {
            stage.detachActor(target)
        }
    }

    private inner class PullUpsBehavior : ArenaTarget() {
        init {
            nodeId = 8
            zOffset = -1f
            direction = 1
            ignoreBounds = true
        }

        override fun createDefaultNode(): Script = this@GrandpaPullups
    }

    inner class PullUpAnim(private val animName: String) : PlayAnimTask(animName) {
        override fun doStart() {
            super.doStart()
            this@GrandpaPullups.resolveStage().getTreeSpine().setAnimation(animName)
        }
    }

    companion object
}
