package app.tutorial

import yo.lib.mp.window.YoWindow

/**
 * The tutorials' access to the weather shown in a window.
 */
class WeatherHelper(val window: YoWindow)
