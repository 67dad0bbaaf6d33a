package n1

/**
 * String checks of the scenes.
 */
object r_2 {
    /**
     * Whether [text] holds [part] (ignoring case when [ignoreCase]).
     */
    fun T(text: String, part: String, ignoreCase: Boolean): Boolean = text.contains(part, ignoreCase)
}
