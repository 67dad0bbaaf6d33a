package app.scene

/**
 * The people of the village.
 */
enum class Human {
    GRANDMA,
    GRANDPA
}
