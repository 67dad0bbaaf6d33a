package text

/**
 * A styled text display: the same as [TextField].
 */
typealias StyleRef = TextField
