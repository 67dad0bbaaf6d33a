package app.landscape

import app.ui.ControlManager

/**
 * The controller of a stage's texture cache: the control manager the cache is.
 */
fun ControlManager.getController(): ControlManager? = this
