/*
 * Makes random.RandomUtil reachable in app.util under the name RandomPicker.
 */
package app.util

typealias RandomPicker = random.RandomUtil
