/*
 * Makes the platform's build flags usable in the app's config package under the name BuildFlags.
 */
package app.config

typealias BuildFlags = platform.BuildFlags
