package app.events

/**
 * What a queued callback is called with: the script that runs it.
 */
typealias CallbackEvent = script.Script
