/*
 * Gives the audio package the name Sound for sound.Sound, the identical type.
 */
package audio

typealias Sound = sound.Sound
