package app.flag

import app.geolocation.LocationInfo
import app.landscape.tasks.AbstractLandscapeTask
import app.landscape.tasks.Landscape
import rs.lib.mp.pixi.Renderer
import java.util.WeakHashMap

/**
 * Pixels per vector unit of the landscape's view, which the part's sizes are multiplied by.
 */
fun AbstractLandscapeTask.getScale(): Float = getVectorScale()

fun AbstractLandscapeTask.getRenderer(): Renderer = landscape.getRenderer()

/**
 * Where the part's loads are watched for errors: its landscape.
 */
fun AbstractLandscapeTask.getTaskTracker(): Landscape = landscape

/**
 * The ISO code of the location's country as its server info tells it, or null when it tells none.
 */
fun LocationInfo.getCountryCode(): String? = server.countryInfo.code

/**
 * A location outside any country (the open sea, the poles) shows no flag.
 */
fun LocationInfo.hasNoFlag(): Boolean = server.countryInfo.noFlag

private val poleHeights = WeakHashMap<LocationFlag, Float>()

/**
 * How high the flag's pole stands above its foot, in the landscape's vector units.
 */
fun LocationFlag.setHeight(value: Float) {
    poleHeights[this] = value
}

fun LocationFlag.getHeight(): Float = poleHeights[this] ?: 0f
