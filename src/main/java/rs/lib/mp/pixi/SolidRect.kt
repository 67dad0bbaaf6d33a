package rs.lib.mp.pixi

/**
 * A filled rectangle of one colour is a [Quad]; these are the names callers use for it.
 */
typealias SolidRect = Quad

/**
 * The bar filling a window inset is a solid rectangle.
 */
typealias InsetBar = Quad

/**
 * A coloured bar (a flag's pole) is a solid rectangle.
 */
typealias ColorRect = Quad
