/*
 * Exposes random.RandomUtil in app.util under its own name, as the same type.
 */
package app.util

typealias RandomUtil = random.RandomUtil
