package chance

/**
 * Weighted random picks.
 */
object Weighted {
    /**
     * One of the values, each as likely as its weight.
     */
    fun <T> pick(vararg entries: Pair<Float, T>): T = random.WeightedRandom(*entries).pick()
}
