package app.math

/**
 * A float span; the same as [base.Range].
 */
typealias FloatRange = base.Range
