package math

/**
 * The number helpers, under the name the landscape parts import.
 */
typealias MathUtil = base.MathUtil
