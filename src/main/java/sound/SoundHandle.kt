package sound

/**
 * A loaded sound a script keeps to play later.
 */
typealias SoundHandle = Sound
