package character

import app.tasks.ScriptAction

/**
 * Steps of a character's scene.
 */
class CharacterScript private constructor() {
    /**
     * Hides the character (e.g. while it is in the house).
     */
    class HideAction : ScriptAction() {
        override fun doStart() {
            script.getArenaActor().isVisible = false
            finish()
        }
    }
}
