/*
 * Builds a map of UI style values (text color and alpha, background colors and alphas, focus and
 * selection colors) from the landscape and pushes a copy of it to the ControlManager. attach
 * subscribes to landscape events and context changes and computes the scheme immediately. Later
 * changes only request the deferred updateTask, which reaches updateScheme through refreshScheme.
 * updateScheme uses a dark scheme for picture landscapes without sky; otherwise it fills a weather
 * scheme for the current cloud mode and blends it with the next mode's scheme while a transition
 * is under way. The scheme maps and the HsvColor are reused between calls, so any key that is not
 * rewritten keeps its earlier value.
 */
package app.ui.scheme

import platform.BuildFlags
import base.MathUtil
import color.ColorUtils as ColorConverter
import color.ColorUtils as ColorUtil
import color.HsvColor
import features.FeatureToggles
import app.landscape.tasks.LandscapeEvent
import app.landscape.tasks.ViewportPanel
import app.ui.ControlManager
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.log
import rs.core.thread.Invalidator as DeferredAction
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import java.util.HashMap

/**
 * Computes the UI color scheme from the landscape weather and the sun elevation
 * and applies it to the UI manager.
 */
class UiSchemeController(
    private val uiManager: ControlManager,
    private val landscapeNest: ViewportPanel
) {

    companion object {
        /**
         * Base values that the overcast branch copies in before overriding the backgrounds and
         * alphas. It has no focusColor or selectionColor key, so those stay as fillWeatherScheme
         * set them.
         */
        private fun createDefaults(): HashMap<String, Any> {
            val defaults = HashMap<String, Any>()
            defaults["color"] = 0xFFFFFF
            defaults["alpha"] = 1f
            defaults["minorColor"] = 0xFFFFFF
            // Opaque tablet builds get a denser background, 0.8 instead of 0.6; the dark
            // background alpha copies whichever value was chosen.
            defaults["backgroundAlpha"] = if (FeatureToggles.isTablet() && !BuildFlags.transparentUi) 0.8f else 0.6f
            defaults["backgroundColor"] = 0xACB0B5
            defaults["darkBackgroundAlpha"] = defaults["backgroundAlpha"] as Float
            defaults["darkBackgroundColor"] = 0x8C9096
            defaults["highlightColor"] = 0x6A9343
            return defaults
        }

        fun createDarkDefaults(): HashMap<String, Any> {
            val defaults = HashMap<String, Any>()
            defaults["color"] = 0xFFFFFF
            defaults["alpha"] = 1f
            defaults["minorColor"] = 0xFFFFFF
            defaults["focusColor"] = 0x65548C
            defaults["selectionColor"] = 0x296582
            defaults["backgroundAlpha"] = 0.6f
            defaults["backgroundColor"] = 0x4D6981
            defaults["darkBackgroundAlpha"] = defaults["backgroundAlpha"] as Float
            defaults["darkBackgroundColor"] = 0x555555
            defaults["highlightColor"] = 0x6A9343
            return defaults
        }
    }

    /**
     * scheme is the map sent to the UI. dayScheme and nightScheme hold the current and next
     * weather modes only while they are being blended.
     */
    private val scheme = HashMap<String, Any>()
    private val dayScheme = HashMap<String, Any>()
    private val nightScheme = HashMap<String, Any>()
    private val hsv = HsvColor()
    private val defaultScheme = createDefaults()
    /**
     * Daytime base for the non-overcast weather branch. Its backgroundAlpha is replaced by a
     * per-mode value, so the entry here only matters for modes other than clear and partlyCloudy.
     */
    private val lightDefaults = run {
        val defaults = HashMap<String, Any>()
        defaults["color"] = 0xFFFFFF
        defaults["alpha"] = 1f
        defaults["minorColor"] = 0xFFFFFF
        defaults["backgroundAlpha"] = if (FeatureToggles.isTablet() && !BuildFlags.transparentUi) 0.9f else 0.65f
        defaults["darkBackgroundAlpha"] = defaults["backgroundAlpha"] as Float
        defaults["backgroundColor"] = 0x5E97C2
        defaults["darkBackgroundColor"] = 0x6186A3
        defaults["highlightColor"] = 0x6A9343
        defaults
    }
    /**
     * Night base. Its alpha of 0.6 is also the lower bound used to fade text alpha at sunset and
     * under a dark overcast sky.
     */
    private val darkDefaults = run {
        val defaults = HashMap<String, Any>()
        defaults["color"] = 0xEEEEEE
        defaults["alpha"] = 0.6f
        defaults["minorColor"] = 0xEEEEEE
        defaults["backgroundAlpha"] = 0.55f
        defaults["backgroundColor"] = 0x202020
        defaults["darkBackgroundAlpha"] = defaults["backgroundAlpha"] as Float
        defaults["darkBackgroundColor"] = 0x000000
        defaults["highlightColor"] = 0x6A9343
        defaults
    }
    /**
     * Deferred action that runs refreshScheme when requested, so bursts of change events go
     * through one request path instead of recomputing inline.
     */
    private val updateTask = DeferredAction(::refreshScheme, "UiSchemeController")

    private val momentListener: (LandscapeEvent) -> Unit = { event -> onNestChange(event) }
    private val contextListener = object : EventListener<Event> {
        fun onContextDelta(event: Event) {
            val deltaEvent = (event as DeltaEvent).delta as LandscapeContextDelta
            // Any change to location, appearance, season, day part, light or sky always triggers
            // an update; only a delta limited to weather is examined further.
            if (!deltaEvent.all && !deltaEvent.location && !deltaEvent.appearance && !deltaEvent.season &&
                !deltaEvent.dayPart && !deltaEvent.hasLightChange() && !deltaEvent.hasSkyChange()
            ) {
                // Deltas that only carry a minor weather change do not affect the scheme.
                val weather = deltaEvent.weather
                // A weather delta that is minor and leaves sky, precipitation and clouds untouched
                // is ignored. A null weather delta falls through and still schedules an update.
                if (weather != null && !weather.all && !weather.sky && !weather.precipitation && !weather.clouds && weather.isMinor) {
                    return
                }
            }
            scheduleUpdate()
        }

        override fun onEvent(value: Event) = onContextDelta(value)
    }

    /**
     * Removes the same listener instances that attach added; the scheme last pushed to the UI
     * stays in place.
     */
    fun detach() {
        landscapeNest.onLandscapeEvent.remove(momentListener)
        landscapeNest.context.onChange.remove(contextListener)
    }

    fun attach() {
        landscapeNest.onLandscapeEvent.add(momentListener)
        landscapeNest.context.onChange.add(contextListener)
        // Computes synchronously, so the UI has a scheme before any change event arrives.
        updateScheme()
    }

    /**
     * Copies only the keys listed in SchemeKeys that have a non-null value in the source. Keys
     * missing from the source keep whatever the target already held.
     */
    private fun copySchemeKeys(from: HashMap<String, Any>, to: HashMap<String, Any>) {
        for (key in SchemeKeys.keys()) {
            val value = from[key]
            if (value != null) {
                to[key] = value
            }
        }
    }

    /**
     * Interpolates background colors and alphas by f from a toward b. Text colors are not blended;
     * they switch from a to b at f = 0.5, so at f = 0.3 out keeps a's color and minorColor.
     * backgroundColor must be present in both maps, otherwise error() throws.
     */
    private fun blendSchemes(a: HashMap<String, Any>, b: HashMap<String, Any>, out: HashMap<String, Any>, f: Float) {
        val bg0 = a["backgroundColor"] ?: error("missing a.${"backgroundColor"}")
        val bg1 = b["backgroundColor"] ?: error("missing b.${"backgroundColor"}")
        out["backgroundColor"] = ColorUtil.blend(bg0 as Int, bg1 as Int, f)

        val bgd0 = a["darkBackgroundColor"] as Int
        val bgd1 = b["darkBackgroundColor"] as Int
        out["darkBackgroundColor"] = ColorUtil.blend(bgd0, bgd1, f)

        val ba0 = a["backgroundAlpha"] as Float
        val ba1 = b["backgroundAlpha"] as Float
        out["backgroundAlpha"] = MathUtil.mapRange(f, 0f, 1f, ba0, ba1)

        val bda0 = a["darkBackgroundAlpha"] as Float
        val bda1 = b["darkBackgroundAlpha"] as Float
        out["darkBackgroundAlpha"] = MathUtil.mapRange(f, 0f, 1f, bda0, bda1)

        out["color"] = ((if (f < 0.5f) a["color"] else b["color"])
            ?: error("Required value was null."))
        out["minorColor"] = ((if (f < 0.5f) a["minorColor"] else b["minorColor"])
            ?: error("Required value was null."))
    }

    private fun scheduleUpdate() {
        updateTask.request()
    }

    private fun onNestChange(m: LandscapeEvent) {
        scheduleUpdate()
    }

    private fun refreshScheme() {
        updateScheme()
    }

    /**
     * Throws if the landscape has no info yet, so attach and the deferred task require a loaded
     * landscape.
     */
    private fun updateScheme() {
        val view = landscapeNest.landscape.info
                ?: throw IllegalStateException("Required value was null.")

        // A picture landscape that does not want a sky gets the dark scheme, and no weather is
        // consulted.
        if (view.manifest.type == "picture" && !view.defaultView.manifest.wantSky) {
            log("no sky photo")
            fillDarkScheme(scheme)
            // The UI receives a fresh HashMap copy, so later in-place edits of scheme do not
            // change the map it already holds.
            uiManager.setProperties(HashMap<String, Any?>(scheme))
            uiManager.dispatchTick()
            return
        }
        val climate = landscapeNest.context.model.weather
        val weather = climate.clouds
        val dayMode = weather.current.modeName()
        val nightMode = weather.next.modeName()
        val f = climate.transition()
        // With no transition under way, only the current mode is filled, directly into scheme.
        // Otherwise both modes are filled and then blended.
        if (f == 0f) {
            fillWeatherScheme(scheme, dayMode)
        } else {
            fillWeatherScheme(dayScheme, dayMode)
            fillWeatherScheme(nightScheme, nightMode)
            // Carries over non-blended keys, such as alpha and focusColor, from the current mode
            // before blendSchemes overwrites the blended ones.
            copySchemeKeys(dayScheme, scheme)
            blendSchemes(dayScheme, nightScheme, scheme, f)
        }

        uiManager.setProperties(HashMap<String, Any?>(scheme))
        uiManager.dispatchTick()
    }

    /**
     * Writes one weather mode's style into the given map. Focus and selection colors depend on sun
     * elevation, the overcast mode derives backgrounds from the sky color, and other modes use the
     * landscape color store, with separate night, sunset and mostlyCloudy handling.
     */
    private fun fillWeatherScheme(scheme: HashMap<String, Any>, mode: String) {
        val castPoint = landscapeNest.context.model.sun
        val compass = castPoint.currentState().position

        // Below an elevation of 1.5 both accent colors switch to their alternate values.
        val headerColor = if (compass.elevation < 1.5) 0x5E40A3 else 0x65548C
        val compassColor = if (compass.elevation < 1.5) 0x246BA0 else 0x296582
        scheme["focusColor"] = headerColor
        scheme["selectionColor"] = compassColor

        if (mode == "overcast") {
            // Overcast weather scheme.
            val sky = landscapeNest.context.sky.currentColor()
            ColorConverter.toHsv(sky, hsv)
            val skyLum = hsv.brightness
            val darkLum = 0.2f
            // The sky color is tinted by a fixed color, its saturation is set to 0.2, and its
            // brightness is then scaled and clamped to build the backgrounds.
            ColorConverter.toHsv(ColorUtil.multiply(0xACC3D6, sky), hsv)
            hsv.saturation = darkLum
            val overcastLum = hsv.brightness
            // Brightness is scaled by 0.85 and clamped to 0.25..0.45; for example 0.7 gives 0.595,
            // which is clamped to 0.45.
            var lum = overcastLum * 0.85f
            if (lum > 0.45f) {
                lum = 0.45f
            }
            if (lum < 0.25f) {
                lum = 0.25f
            }
            hsv.brightness = lum
            val bgColor = ColorConverter.toRgb(hsv)
            // The dark background is 0.2 darker, with a floor of 0.15; 0.45 gives 0.25, and 0.25
            // would drop to 0.05 and be raised to 0.15.
            lum -= darkLum
            if (lum < 0.15f) {
                lum = 0.15f
            }
            hsv.brightness = lum
            val bgColor2 = ColorConverter.toRgb(hsv)
            copySchemeKeys(defaultScheme, scheme)
            scheme["backgroundColor"] = bgColor
            scheme["darkBackgroundColor"] = bgColor2
            scheme["backgroundAlpha"] = 0.5f
            scheme["darkBackgroundAlpha"] = 0.5f
            // Text alpha stays at 1 for bright skies and fades toward the dark default (0.6) as
            // sky brightness falls from 0.75 to 0.3.
            if (skyLum <= 0.75f) {
                val alpha = darkDefaults["alpha"] as Float
                scheme["alpha"] = MathUtil.mapRange(skyLum, 0.75f, 0.3f, 1f, alpha)
            }
        } else {
            // Weather scheme.
            val view = landscapeNest.landscape.view
            val cstore = view.colorStore()
            // Below an elevation of -7 the night base is used, and the backgrounds come from color
            // store index 0, brightened by 0.27 with saturation capped at 0.6.
            if (compass.elevation < -7) {
                // Night-time.
                val nightTransition = if (compass.elevation > -7) ((compass.elevation - 0) / -7).toFloat() else 1f
                copySchemeKeys(darkDefaults, scheme)
                ColorConverter.toHsv(cstore.colorAt(0), hsv)
                val lum = hsv.brightness + 0.27f
                hsv.brightness = lum
                if (hsv.saturation > 0.6f) {
                    hsv.saturation = 0.6f
                }
                var bgColor = ColorConverter.toRgb(hsv)
                hsv.brightness = lum - 0.2f
                var bgColor2 = ColorConverter.toRgb(hsv)
                if (compass.elevation > -7) {
                    bgColor = ColorUtil.blend(0x4C525A, bgColor, nightTransition)
                    bgColor2 = ColorUtil.blend(0x3D4044, bgColor2, nightTransition)
                }
                scheme["backgroundColor"] = bgColor
                scheme["darkBackgroundColor"] = bgColor2
            } else {
                // Set before the light defaults are copied; lightDefaults has no selectionColor,
                // so this grey survives the copy.
                scheme["selectionColor"] = 0x505050
                copySchemeKeys(lightDefaults, scheme)
                var alpha = lightDefaults["backgroundAlpha"] as Float
                when (mode) {
                    "clear" -> alpha = 0.45f
                    "partlyCloudy" -> alpha = 0.8f
                }
                // Daytime backgrounds sample color store index 25 (255 * 0.1, truncated).
                ColorConverter.toHsv(cstore.colorAt((0xFF * 0.1f).toInt()), hsv)
                if (compass.elevation < 9) {
                    // Between an elevation of 9 and -7 the sunset transition runs from 0 to 1. At
                    // elevation 1 it is 0.5, so text alpha is 1 - 0.4 * 0.5 = 0.8, and a clear-sky
                    // alpha of 0.45 becomes 0.45 * 0.7 = 0.315.
                    val sunsetTransition = ((compass.elevation - 9) / -16.0).toFloat()
                    val darkAlpha = darkDefaults["alpha"] as Float
                    scheme["alpha"] = 1f - (1f - darkAlpha) * sunsetTransition
                    alpha *= 1f - sunsetTransition * 0.6f
                }
                scheme["backgroundAlpha"] = alpha
                // mostlyCloudy replaces both background alphas set above with its own
                // elevation-based value and returns early.
                if (mode == "mostlyCloudy") {
                    val lum = compass.elevation
                    // Saturation goes from 0.4 at elevation 10 to 0.2 at elevation 5.
                    val overcastLum = MathUtil.mapRange(lum.toFloat(), 10f, 5f, 0.4f, 0.2f)
                    hsv.saturation = overcastLum
                    var bgLum = hsv.brightness * 0.8f
                    hsv.brightness = bgLum
                    val bgColor = ColorConverter.toRgb(hsv)
                    // With brightness 0.6 the main background is at 0.48, and the dark one at 0.38
                    // after the 0.1 drop, clamped to 0.15..0.5.
                    bgLum -= 0.1f
                    if (bgLum < 0.15f) {
                        bgLum = 0.15f
                    } else if (bgLum > 0.5f) {
                        bgLum = 0.5f
                    }
                    hsv.brightness = bgLum
                    val bgColor2 = ColorConverter.toRgb(hsv)
                    val alpha1 = MathUtil.mapRange(lum.toFloat(), 5f, 2f, 0.8f, 0.6f)
                    scheme["backgroundAlpha"] = alpha1
                    scheme["darkBackgroundAlpha"] = alpha1
                    scheme["backgroundColor"] = bgColor
                    scheme["darkBackgroundColor"] = bgColor2
                    return
                } else {
                    // Cap the saturation of the background.
                    if (hsv.saturation > 0.5f) {
                        hsv.saturation = 0.5f
                    }
                    val bgLum1 = hsv.brightness
                    val bgColor = ColorConverter.toRgb(hsv)
                    // The dark background is 0.15 below the main one. Both alphas get 0.1 added,
                    // so the clear-sky value at elevation 1 ends at 0.415.
                    hsv.brightness = bgLum1 - 0.15f
                    val bgColor2 = ColorConverter.toRgb(hsv)
                    alpha += 0.1f
                    scheme["backgroundAlpha"] = alpha
                    scheme["darkBackgroundAlpha"] = alpha
                    scheme["backgroundColor"] = bgColor
                    scheme["darkBackgroundColor"] = bgColor2
                }
            }
        }
    }

    /**
     * Scheme for sky-less pictures: a fixed slate palette that darkens as the sun sets. It writes
     * all eight keys directly, so nothing is copied from the default maps.
     */
    private fun fillDarkScheme(scheme: HashMap<String, Any>) {
        val castPoint = landscapeNest.context.model.sun
        val compass = castPoint.currentState().position
        val headerColor = if (compass.elevation < 1.5) 0x5E40A3 else 0x65548C
        val compassColor = if (compass.elevation < 1.5) 0x246BA0 else 0x296582
        // Darken the background colors as the sun goes down.
        ColorConverter.toHsv(0x4C5B6D, hsv)
        // At elevation 0 the base brightness is kept; by elevation -7 it has dropped to 0.15, and
        // to 0.08 for the dark background.
        hsv.brightness = MathUtil.mapRange(compass.elevation.toFloat(), 0f, -7f, hsv.brightness, 0.15f)
        val bgColor = ColorConverter.toRgb(hsv)

        ColorConverter.toHsv(0x35404D, hsv)
        hsv.brightness = MathUtil.mapRange(compass.elevation.toFloat(), 0f, -7f, hsv.brightness, 0.08f)
        val bgColor2 = ColorConverter.toRgb(hsv)
        // Text alpha goes from 0.9 at elevation 0 to 0.5 at elevation -7, while both background
        // alphas are fixed at 0.95.
        val alpha = MathUtil.mapRange(compass.elevation.toFloat(), 0f, -7f, 0.9f, 0.5f)
        scheme["focusColor"] = headerColor
        scheme["selectionColor"] = compassColor
        scheme["backgroundAlpha"] = 0.95f
        scheme["darkBackgroundAlpha"] = 0.95f
        scheme["backgroundColor"] = bgColor
        scheme["darkBackgroundColor"] = bgColor2
        scheme["color"] = 0xFFFFFF
        scheme["alpha"] = alpha
    }
}
