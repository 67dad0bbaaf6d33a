package app.scene

/**
 * The human a scene is about.
 */
typealias SceneType = Human
