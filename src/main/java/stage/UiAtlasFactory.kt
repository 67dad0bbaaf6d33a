package stage

/**
 * Where the UI atlas of each scale lies in the assets: ui/x<scale>/ui.bin and .png, e.g.
 * ui/x1.5/ui.png.
 */
object UiAtlasFactory {
    fun atlasPath(scale: Float): String = folder(scale) + "/ui.bin"

    fun texturePath(scale: Float): String = folder(scale) + "/ui.png"

    private fun folder(scale: Float): String {
        val name = if (scale == scale.toInt().toFloat()) scale.toInt().toString() else scale.toString()
        return "ui/x$name"
    }
}
