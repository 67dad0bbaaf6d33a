package random

/**
 * Same as [WeightedRandom]; [WeightedRandom.next] draws a value.
 */
typealias WeightedList<T> = WeightedRandom<T>
