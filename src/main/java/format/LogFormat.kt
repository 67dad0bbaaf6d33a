package format

/**
 * Text layout for the log.
 */
object LogFormat {
    /**
     * Indents every line after the first by four spaces, so a multi-line value stays under its
     * label.
     */
    @JvmStatic
    fun formatText(text: String): String = text.lines().joinToString("\n    ")
}
