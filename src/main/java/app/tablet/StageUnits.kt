package app.tablet

import app.ui.ControlManager
import rs.lib.mp.pixi.Stage

/*
 * The stage's control manager and its size unit, under the names the HUD controls use.
 */

fun Stage.getControlManager(): ControlManager = textureCache

/**
 * Stage units per density-independent pixel.
 */
fun ControlManager.getScale(): Float = densityScale

fun ControlManager.getUnitSize(): Float = getScale()

fun ControlManager.getBaseUnit(): Float = getScale()
