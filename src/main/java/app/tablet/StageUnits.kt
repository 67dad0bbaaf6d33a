package app.tablet

import app.ui.ControlManager
import resources.AppResources
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas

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

/**
 * The UI atlas the HUD controls take their images from.
 */
fun Stage.getTextureAtlas(): TextureAtlas = AppResources.getInstance().getUiAtlas()

/**
 * What the stage knows of the display: its control manager (density, properties).
 */
fun Stage.getDisplayInfo(): ControlManager = textureCache

/**
 * Stage units per density-independent pixel.
 */
fun ControlManager.getDpiScale(): Float = densityScale
