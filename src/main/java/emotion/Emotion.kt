package emotion

/**
 * The mood an animal shows: a happy dog wags its tail and barks more.
 */
enum class Emotion {
    NEUTRAL,
    HAPPY
}

/**
 * The mood an animal returns to when nothing cheers it up.
 */
fun defaultEmotion(): Emotion = Emotion.NEUTRAL
