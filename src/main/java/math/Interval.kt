package math

/**
 * A span of numbers from min to max, under the name the landscape parts import.
 */
typealias Interval = base.Range
