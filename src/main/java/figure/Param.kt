package figure

/**
 * A walk parameter: a value (a length, an offset) given at the scale it is played at.
 */
class Param<T>(val value: T)
