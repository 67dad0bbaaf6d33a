package script

/**
 * A script as its finish reports it (cancelled or not).
 */
typealias ScriptResult = Script
