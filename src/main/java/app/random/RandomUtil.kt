package app.random

/**
 * Random picks of the scenes.
 */
object RandomUtil {
    /**
     * One of the values, each as likely as its weight.
     */
    fun <T> pickWeighted(vararg entries: Pair<Float, T>): T = random.WeightedRandom(*entries).pick()
}
