package text

/**
 * How a text field draws its text: the font size in stage units, the colour (0xRRGGBB) and
 * whether it is bold.
 */
data class FontStyle(
    val fontSize: Float,
    val color: Int = 0xffffff,
    val bold: Boolean = false,
)
