package app.tutorial

import yo.lib.mp.window.YoWindow

/**
 * The tutorials' access to the pages of a window.
 */
class PageHelper(val window: YoWindow)
