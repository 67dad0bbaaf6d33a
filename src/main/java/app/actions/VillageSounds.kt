package app.actions

/**
 * Plays the village sound [path] ("village/..." or a name under "village/") at [volume].
 */
fun ArenaSoundPlayer.playVillageSound(path: String, volume: Float = 1f) {
    if (path.startsWith("village/")) play(path, volume) else playVoice(path, volume)
}
