package app.landscape.tasks

/**
 * The container the landscape of a screen is shown in.
 */
typealias ViewportPanel = yo.lib.mp.gl.landscape.core.LandscapeNest
