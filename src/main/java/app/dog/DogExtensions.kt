package app.dog

import app.actions.ArenaActor
import app.actions.Level
import app.actions.Level.LevelId
import app.actions.LevelSet
import app.Directions
import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import app.location.LocationData
import app.village.moroz.Gift
import context.LandscapeContext
import rs.core.thread.ThreadController
import rs.lib.mp.spine.SpineObject
import sound.SoundManager
import spine.actor.SpineActor

// Get-functions for the properties the dog's scripts read by those names.

internal fun SpineActor.getSpineObject(): SpineObject = spineObject

internal fun SpineActor.getScale(): Float = scale

/**
 * The scale of the landscape's vector art, by which distances of the art are scaled.
 */
internal fun SpineActor.getVectorScale(): Float = landscapeView.getVectorScale()

internal fun ArenaActor.getDirectionSign(): Float = directionSign

internal fun Level.getZ(): Float = z

internal fun Landscape.getContext(): LandscapeContext = context

internal fun LandscapeContext.getThreadController(): ThreadController = dispatcher

internal fun LandscapeContext.getSeason(): String = season

/**
 * The sounds of the landscape.
 */
internal fun LandscapeController.getSoundPool(): SoundManager = checkNotNull(context.soundManager) { "Landscape has no sound manager" }

/**
 * Puts the actor on the ground: at height 0 and, on a level, at the level's depth where it
 * stands.
 */
fun SpineActor.snapToGround() {
    worldY = 0f
    if (this is ArenaActor && getLevelId() != LevelId.default() && levelSet.hasLevel(getLevelId())) {
        worldZ = getLevel().zAt(worldX)
    }
}

/**
 * The spot where the dog dives into the snow.
 */
internal fun LevelSet.getSnowSpot(): LevelId = LocationData.Spot.SNOW

/**
 * The side of the viewport the gift lies on: 1 left of its middle, 2 right of it.
 */
internal fun Gift.getSide(): Int {
    val range = getViewportWorldXRange()
    return if (worldX < (range.min + range.max) / 2f) Directions.LEFT else Directions.RIGHT
}
