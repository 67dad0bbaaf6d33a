package sound

/**
 * A sound a scene plays, as the scenes name it.
 */
typealias SoundEffect = Sound
