package tasks

import app.tasks.AnimationTask

/**
 * Plays the animation [animName] once on the actor's track 0 and finishes when it ends.
 */
open class PlayAnimTask(animName: String) : AnimationTask(animName)
