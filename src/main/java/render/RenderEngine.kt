/*
 * Lets code refer to display.DisplayManager under the name RenderEngine; both names are the same
 * type.
 */
package render

typealias RenderEngine = display.DisplayManager
