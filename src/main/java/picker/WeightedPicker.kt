package picker

/**
 * Picks one of its (weight to value) entries at random by weight (pick).
 */
typealias WeightedPicker<T> = random.WeightedRandom<T>
