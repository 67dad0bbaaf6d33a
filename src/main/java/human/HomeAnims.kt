package human

/**
 * The animations a human leaves ([outAnim]) and enters ([inAnim]) his home with in a scene, in
 * place of his own.
 */
class HomeAnims(val outAnim: String, val inAnim: String)
