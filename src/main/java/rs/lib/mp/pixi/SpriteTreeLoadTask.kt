package rs.lib.mp.pixi

/**
 * A task that publishes a [SpriteTree] in [stage] once it has loaded one.
 */
open class SpriteTreeLoadTask(renderer: Renderer) : RenderedTask(renderer)
