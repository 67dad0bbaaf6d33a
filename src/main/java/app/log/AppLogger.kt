/*
 * Makes logging.AppLogger reachable under the app.log package name.
 */
package app.log

typealias AppLogger = logging.AppLogger
