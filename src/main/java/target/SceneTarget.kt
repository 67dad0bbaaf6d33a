package target

import app.actions.ArenaTarget

/**
 * The place a scene's actor goes to when the scene cannot be played where it stands: a spot of
 * the viewport (picked when the actor walks there).
 */
class SceneTarget : ArenaTarget()
