package village.tower

import context.LandscapeContext
import context.LandscapeDelta
import context.fillColorTransform
import app.geolocation.LocationInfo
import rs.lib.mp.pixi.DisplayObject
import text.FontStyle
import text.TextField

/**
 * Lights [transform] for an object [distance] meters away; a named [frame] ("snow") is lit by
 * that light.
 */
fun LandscapeContext.buildColorTransform(transform: FloatArray, distance: Float, frame: String? = null) {
    fillColorTransform(transform, (distance / FAR_DISTANCE).coerceIn(0f, 1f), frame)
}

private const val FAR_DISTANCE = 5000f

/**
 * The font of the landscape's painted signs.
 */
val LandscapeContext.fontStyle: FontStyle?
    get() = FontStyle(fontSize = 14f)

/**
 * Whether the location (and so the sign's label) changed.
 */
val LandscapeDelta.labelChanged: Boolean
    get() = all || location

/**
 * Whether the light or the season changed the colours.
 */
val LandscapeDelta.colorChanged: Boolean
    get() = all || light || season

/**
 * The location's display name.
 */
fun LocationInfo.getName(): String = name

fun TextField.getStyle(): FontStyle = fontStyle

fun FontStyle.getFontSize(): Float = fontSize

/**
 * Gives the object a copy of [transform] as its colour transform.
 */
fun DisplayObject.setColorTransform(transform: FloatArray) {
    colorTransform = transform.copyOf()
}
