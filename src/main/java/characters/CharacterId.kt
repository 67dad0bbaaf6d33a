package characters

/**
 * The village's humans, as their places (seats...) are keyed.
 */
enum class CharacterId {
    GRANDPA,
    GRANDMA
}
