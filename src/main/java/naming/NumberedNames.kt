package naming

/**
 * Names made of a prefix and a running number (create, numbered).
 */
typealias NumberedNames = text.NumberedNames
