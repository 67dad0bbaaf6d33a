package walking

import game.skate.WalkAnimations

/**
 * Lets the human into his home through the door (his home entry), where he stays hidden.
 */
class EnterHomeScript : WalkAnimations("enterHome") {
    override fun createTasks() {
        addTask(human.createEntryTask())
    }
}
