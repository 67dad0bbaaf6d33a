package script

/**
 * A script's answer to an activity asked of its actor, as [app.actions.RequestResult].
 */
typealias ActivityResult = app.actions.RequestResult
