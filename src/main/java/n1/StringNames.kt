package n1

/**
 * The part of the name after the last [delimiter]: "window_3".V0("_") is "3". A name without the
 * delimiter is returned whole.
 */
fun String.V0(delimiter: String): String = substringAfterLast(delimiter)
