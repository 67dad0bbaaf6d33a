package text

/**
 * Makes text fields.
 */
object TextFieldFactory {
    fun create(style: FontStyle): TextField = TextField(style)
}
