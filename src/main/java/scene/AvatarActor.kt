package scene

/**
 * The scene a target's actor runs at its place (a script).
 */
typealias AvatarActor = script.Script
