package track

/**
 * A script step waiting the given milliseconds.
 */
typealias WaitTrack = app.tasks.DelayAction
