package app.actions

/**
 * How a scene joins another actor's scene in an interaction.
 */
class ScriptTask private constructor() {
    enum class Mode {
        /**
         * The partner keeps its own steps; nothing waits for the other.
         */
        NONE,

        /**
         * The partner waits for this scene's steps.
         */
        WAIT
    }
}
