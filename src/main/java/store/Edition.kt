package store

/**
 * The edition of the app a build is: the standard one, or Unlimited, which is sold with every
 * feature unlocked and keeps its files in its own folder.
 */
enum class Edition {
    STANDARD,
    UNLIMITED,
}
