package random

import kotlin.random.Random

/**
 * The random source the scenes draw from; [shared] is the one all share.
 */
object Rand {
    val shared: Random = Random.Default
}
