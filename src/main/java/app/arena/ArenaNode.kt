package app.arena

/**
 * A node of the arena a target takes its place from: the script its actor runs there (H15: was
 * projection.Projector; ArenaTarget.createDefaultNode's callers all give scripts).
 */
typealias ArenaNode = script.Script
