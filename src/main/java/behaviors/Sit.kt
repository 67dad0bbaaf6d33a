package behaviors

import app.tasks.AnimationTask

/**
 * The human sits down on the bench where she stands.
 */
class Sit : AnimationTask("bench/start")
