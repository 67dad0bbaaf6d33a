package movement

import app.motion.StopAction

/**
 * The human stops and stands.
 */
class StandAction : StopAction()
