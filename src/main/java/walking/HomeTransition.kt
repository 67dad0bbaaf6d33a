package walking

/**
 * The animations a human leaves home ([outAnim]) and enters home ([inAnim]) with during a scene,
 * in place of his usual ones.
 */
class HomeTransition(val outAnim: String, val inAnim: String)
