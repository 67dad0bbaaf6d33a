package app.commands

import app.tasks.ScriptAction

/**
 * A step during which the actor is out in the scene, e.g. driving through it.
 */
abstract class SceneState : ScriptAction()
