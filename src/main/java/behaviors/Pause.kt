package behaviors

import app.moves.PauseAction

/**
 * The human stands idle for a moment (1 to 3 s).
 */
class Pause : PauseAction()
