package names

/**
 * Names made of a prefix and a running number (numbered, create).
 */
typealias NumberedNames = text.NumberedNames
