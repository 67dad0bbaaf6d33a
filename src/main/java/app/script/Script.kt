/*
 * Makes the scripting library's Script type reachable under this package.
 */
package app.script

typealias Script = script.Script
