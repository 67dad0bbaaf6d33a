package yo.lib.mp.gl.landscape.core

import app.landscape.tasks.Landscape

/**
 * Tells that a nest now shows [landscape] in place of [oldLandscape] (null for its first one).
 */
class LandscapeSwitchEvent(val oldLandscape: Landscape?, val landscape: Landscape)
