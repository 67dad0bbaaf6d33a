/*
 * MilkAction puts the milking animations and a closing callback in front of the owner's queued
 * commands. That callback acts only after start(): it stamps the milking time and releases the
 * wander state.
 */
package app.pets.scenes

import app.farm.GrandmaWanderState
import app.tasks.PlayAnimationTask
import app.tasks.ScriptTask
import game.skate.HumanActor

/**
 * Grandma milks the cow: she plays her milking animations and the time of the milking is stored.
 */
class MilkingScene(private val human: HumanActor, private val state: GrandmaWanderState) {
    val activity = "cow_milking"

    private var started = false

    fun start() {
        started = true
    }

    inner class MilkAction : ScriptTask() {
        override fun getTypeName() = "Milk"

        override fun queuePoseChanges() {
            val steps = listOf(
                PlayAnimationTask("milk/start"),
                PlayAnimationTask("milk/idle"),
                PlayAnimationTask("milk/end"),
                app.tasks.CallbackTask { done() }
            )
            // Index 0 puts these steps, in list order, ahead of those already queued.
            owner.commandProcessor.addAll(0, steps)
            // This action ends at once without waiting for the animations.
            finish()
        }
    }

    private fun done() {
        // Clearing started makes the stamp and release happen once per start(); a call without
        // start() does nothing.
        if (!started) return
        started = false
        human.landscapeInfo.setGmtTimestamp("cow_milking_timestamp")
        state.release()
    }
}
