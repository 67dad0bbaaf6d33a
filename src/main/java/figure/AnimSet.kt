package figure

import walk.WalkParams

/**
 * A set of animations a human walks with in a scene instead of his own: the prefix of its
 * animation names, its walk parameters, its turn animation and what it allows.
 */
class AnimSet {
    var animPrefix = ""
    var walkParams = WalkParams()
    var turnAnim: String? = null
    var options = Options()

    class Options {
        var allowIdle = true
        var allowTurn = true
    }
}
