package text

/**
 * Makes text displays: the same as [TextFieldFactory].
 */
typealias TextFactory = TextFieldFactory
