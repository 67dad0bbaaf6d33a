package random

/**
 * Same as [WeightedRandom]: picks one of its values by weight.
 */
typealias WeightedChoice<T> = WeightedRandom<T>
