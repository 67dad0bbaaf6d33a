package app.locale

/**
 * The cultures the landscape is shown for.
 */
typealias Cfg = yo.lib.mp.gl.landscape.context.Culture
