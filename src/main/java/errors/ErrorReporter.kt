/*
 * Passes each reported throwable on to the app logger's exception log.
 */
package errors

import logging.AppLogger

object ErrorReporter {
    fun report(e: Throwable) = AppLogger.logException(e)
}
