/*
 * Lets app.time code use time.TimeUtils by this name, as the same type.
 */
package app.time

typealias TimeUtils = time.TimeUtils
