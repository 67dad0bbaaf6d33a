package grandpa

import game.skate.WalkAnimations

/**
 * A script run by grandpa; the scripts of his home sequence (leaving, returning, staying home)
 * and his scenes extend it.
 */
open class GrandpaScript : WalkAnimations("grandpa") {
    val grandpa: GrandpaActor
        get() = getArenaActor() as GrandpaActor

    private var leaving = false
    private var entering = false

    /**
     * The script sends him home and in through the door first.
     */
    fun setLeaving() {
        leaving = true
    }

    /**
     * The script first walks him into the village from where he stands.
     */
    fun setEntering() {
        entering = true
    }

    override fun createTasks() {
        if (leaving) addTask(DirectScript.ReturnHomeTask())
        if (entering) addTask(WalkAnimations.WalkTask(human.pickWalkTargetX()))
    }
}
