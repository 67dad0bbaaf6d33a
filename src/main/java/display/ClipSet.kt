package display

import rs.lib.mp.pixi.MovieClip

/**
 * The movie clips of one figure, one for each of its animations, each named after it.
 */
class ClipSet(val clips: Array<MovieClip>)
