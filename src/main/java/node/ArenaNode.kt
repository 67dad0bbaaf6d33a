package node

/**
 * The script an arena target's actor runs at the target.
 */
typealias ArenaNode = app.arena.ArenaNode
