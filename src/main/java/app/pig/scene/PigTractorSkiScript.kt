/*
 * Plays a randomly chosen tractor ski sound on each idle think, scaled by a speed factor that
 * callers set through setSpeed2.
 */
package app.pig.scene

import kotlin.random.Random
import naming.NumberedNames
import tasks.PlaySoundTask
import village.AnimalScript

class PigTractorSkiScript : AnimalScript("ScriptPigTractorSki") {
    /**
     * Starts at 1 until setSpeed2 changes it; it is read on each idle sound.
     */
    private var speed2 = 1.0.toFloat()

    override fun onThinkIdle() {
        val soundTask = PlaySoundTask(soundPaths.random(Random))
        soundTask.setSpeedFactor(this.speed2)

        this.addTask(soundTask)
    }

    companion object {
        private val soundPaths = NumberedNames.create("ski_tractor/", 4, 1)
    }

    fun setSpeed2(it: Float) {
        this.speed2 = it
    }
}
