package app.script

/**
 * A script that waits its delay on a ticker ([ScriptRun.setTicker]), then finishes.
 */
typealias TimerScript = ScriptRun
