package water

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * The water's surface: the [area] it covers, its wave [WaterSheet]s and the reflection that the
 * sheet's alpha shows.
 */
class WaterMesh {
    private var area = Rectangle(0f, 0f, 0f, 0f)
    private var sheet: WaterSheet? = null
    private var scanLineSheet: WaterSheet? = null
    private var reflection: DisplayObject? = null

    fun setArea(value: Rectangle) {
        area = value
    }

    fun getArea(): Rectangle = area

    fun setSheet(value: WaterSheet?) {
        sheet = value
    }

    fun getSheet(): WaterSheet? = sheet

    fun setScanLineSheet(value: WaterSheet?) {
        scanLineSheet = value
    }

    fun getScanLineSheet(): WaterSheet? = scanLineSheet

    fun setReflection(value: DisplayObject?) {
        reflection = value
    }

    fun getReflection(): DisplayObject? = reflection

    /**
     * Moves the sheets' waves to the time; the reflection shows as much as the sheet lets through.
     */
    fun update(timeMs: Long) {
        sheet?.update(timeMs)
        scanLineSheet?.update(timeMs)
        val s = sheet ?: return
        reflection?.setAlpha(s.getAlpha())
    }
}
