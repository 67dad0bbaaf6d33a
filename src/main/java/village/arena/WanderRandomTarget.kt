package village.arena

import app.actions.ArenaTarget

/**
 * A target with no place of its own: the walker picks a random spot of the viewport on its level.
 */
class WanderRandomTarget : ArenaTarget()
