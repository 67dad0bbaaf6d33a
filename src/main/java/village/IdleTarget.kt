package village

import app.actions.ArenaTarget

/**
 * A spot of the viewport an actor idles at (picked when the actor walks there).
 */
class IdleTarget : ArenaTarget()
