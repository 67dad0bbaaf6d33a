package task

/**
 * A script a scene's steps belong to.
 */
typealias Task = script.Script
