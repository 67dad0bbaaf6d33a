package choice

/**
 * The signs (score, picture) a judge may show, each (weight to sign); pick() draws one by weight.
 */
typealias SignChoiceList = random.WeightedRandom<String>
