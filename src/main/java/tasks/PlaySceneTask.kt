package tasks

/**
 * Plays the scene animation [animName] (e.g. "mow/mow_sweat") once and finishes when it ends.
 */
class PlaySceneTask(animName: String) : PlayAnimTask(animName)
