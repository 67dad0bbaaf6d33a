package map

import app.actions.Level
import app.actions.LevelSet

/**
 * A level of the arena, as the scenes read it.
 */
typealias LevelInfo = Level

/**
 * The depth (z) of the level's ground.
 */
fun Level.groundZ(): Float = z

/**
 * The level the arena's scenes play on: the first (front) level.
 */
fun LevelSet.current(): Level = getLevels().first()
