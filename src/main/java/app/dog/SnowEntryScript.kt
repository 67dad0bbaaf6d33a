/*
 * Puts the dog at the snow spot at X -200 on layer 2 and starts UnderSnowScript on it. The
 * position is handled manually and motion inertia is off from construction.
 */
package app.dog

import spine.actor.SpineActor

class SnowEntryScript : ScriptBase() {
    init {
        setManualPosition(true)
        getMotion().setInertia(SpineActor.InertiaMode.NO_INERTIA)
    }

    override fun onStart() {
        resetPosition()
        enterSnow()
        finishWhenIdle()
    }

    override fun onFinish() {}

    override fun onIdle() {}

    private fun enterSnow() {
        getDog().setSpot(getLocation().getLayout().getSnowSpot())
        getDog().setWorldX(-200f)
        getDog().snapToGround()
        setLayer(2)
        getDog().runScript(UnderSnowScript())
    }
}
