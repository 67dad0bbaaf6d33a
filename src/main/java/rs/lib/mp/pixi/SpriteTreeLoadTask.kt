package rs.lib.mp.pixi

/**
 * A task that publishes a [SpriteTree] in [stage] once it has loaded one.
 */
open class SpriteTreeLoadTask(renderer: Renderer) : RenderedTask(renderer) {
    /**
     * The sprite tree loaded.
     */
    val spriteTree: SpriteTree
        get() = getStage()
}

/**
 * The texture of the node [key], null when the tree has none.
 */
fun SpriteTree.getTexture(key: String): TextureRegion? = findTextureForKeyOrNull(key)
