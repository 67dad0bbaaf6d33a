package rs.lib.mp.gl.actor

/**
 * An actor of the landscape.
 */
typealias Actor = yo.lib.mp.gl.landscape.actor.LandscapeActor
