package script

/**
 * Ends the scene, as [app.actions.FinishAction].
 */
class CompleteAction : app.actions.FinishAction()
