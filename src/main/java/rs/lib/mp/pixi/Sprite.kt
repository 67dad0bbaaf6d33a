package rs.lib.mp.pixi

/**
 * An image of one texture region is a [TextureImage].
 */
typealias Sprite = TextureImage
