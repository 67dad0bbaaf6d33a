package app.actions

/**
 * A script's answer to an activity asked of its actor: the same enum as [RequestResult].
 */
typealias ActivityResult = RequestResult
