package app.village.house

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import app.landscape.tasks.RoomLight
import app.scene.VillageLandscape
import context.LandscapeContext
import geom.Vector2
import landscape.updateColorTransform as lightTransform
import house.rooms.BuildingPart
import math.Vector3
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineObject
import sound.SoundManager
import spine.actor.SpineActor
import village.VillageArena
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.Camera

/**
 * The building part the house's rooms belong to.
 */
typealias VillageHousePart = BuildingPart

// Room lights as the house parts read them.

internal val RoomLight.lightOn: Boolean
    get() = isOn

internal val RoomLight.changed: Signal
    get() = onChange

internal fun RoomLight.setLandscapeContext(value: LandscapeContext) {
    landscapeContext = value
}

internal val HouseRoom.lightOn: Boolean
    get() = controller.lightOn

/**
 * Switches the room's light by hand; it holds while the daylight is dim enough.
 */
internal fun HouseRoom.switchLight(on: Boolean) {
    controller.setManualValue(on)
}

internal fun HouseRoom.isInteractive(): Boolean = house.isInteractive()

// Actor setup and access.

internal fun SpineActor.getSpineObject(): SpineObject = spineObject

internal fun LandscapeActor.getLandscape(): Landscape = landscape

internal fun LandscapeActor.getContext(): LandscapeContext = context

internal fun LandscapeActor.setWorldPositionXZ(p: Vector2) {
    worldX = p.x
    worldZ = p.y
}

internal fun LandscapeActor.setWorldPosition(p: Vector3) {
    worldX = p.x
    worldY = p.y
    worldZ = p.z
}

/**
 * The folder the skeleton archive is in; [setSpineName] names the archive in it.
 */
internal fun SpineActor.setAssetDir(dir: String) {
    setAssetName(dir)
}

internal fun SpineActor.setSpineName(name: String) {
    val dir = getAssetName()
    setAssetName(if (dir.isEmpty()) name else "$dir/$name")
}

internal fun SpineActor.setSkeletonFiles(files: Array<String>) {
    setExtraPaths(files)
}

internal fun DisplayObject.setScale(value: Float) {
    scale = value
}

internal fun DisplayObject.getScale(): Float = scale

/**
 * The width of the actor's bounds.
 */
internal fun LandscapeActor.getWidth(): Float = bounds.getWidth()

internal fun SpineActor.setSkin(skin: CppSpineCompositeSkin) {
    setCompositeSkin(skin)
}

internal fun SpineActor.clearTrack(trackIndex: Int) {
    spineObject.state.clearTrack(trackIndex)
}

internal val SpineActor.scaledBounds: Rectangle
    get() = getScaledBounds()

// Display and geometry.

internal fun DisplayObject.setColorTransform(value: FloatArray?) {
    colorTransform = value
}

internal fun DisplayObject.localToGlobal(p: Vector2): Vector2 {
    val out = localToGlobal(p.x, p.y)
    return Vector2(out[0], out[1])
}

internal fun DisplayObject.globalToLocal(p: Vector2): Vector2 {
    val out = globalToLocal(p.x, p.y)
    return Vector2(out[0], out[1])
}

/**
 * The point [p] of the stage in the landscape's view.
 */
internal fun Landscape.globalToLocal(p: Vector2): Vector2 = getViewPart().getContainer().globalToLocal(p)

/**
 * The landscape's width in pixels.
 */
internal fun Landscape.getWidth(): Float = pixelWidth.toFloat()

internal fun Vector2.getValues(): FloatArray = values

/**
 * Grows the rectangle by [d] on every side.
 */
internal fun Rectangle.inflate(d: Float) {
    copyFrom(Rectangle(getX() - d, getY() - d, getWidth() + 2 * d, getHeight() + 2 * d))
}

internal fun LandscapeController.getCamera(): Camera = camera

/**
 * The depth that counts as far for the camera.
 */
internal val Camera.focalLength: Float
    get() = depthScale

// Context.

internal fun LandscapeContext.getSoundManager(): SoundManager? = soundManager

internal fun LandscapeContext.updateColorTransform(transform: FloatArray, distance: Float, name: String? = null) {
    lightTransform(transform, distance, name)
}

internal fun VillageLandscape.getArena(): VillageArena = arena

internal fun context.LandscapeDay.getSeasonId(): String = seasonId

internal fun house.rooms.LandscapePart.getLandscape(): Landscape = landscape
