package landscape

/**
 * The village's (apple) tree, whose branches grandpa hangs on.
 */
typealias TreeActor = grandpa.SceneTree
