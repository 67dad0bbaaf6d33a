/*
 * Gives key input the name KeyEvent, with no class of its own.
 */
package rs.lib.mp.pixi

/**
 * Any RsEvent is accepted as a KeyEvent, whatever its type.
 */
typealias KeyEvent = RsEvent
