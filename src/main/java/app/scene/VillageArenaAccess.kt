package app.scene

import app.actors.BirdActor
import app.village.house.House
import bench.BenchController
import butterfly.ButterflyLayer
import flying.FlyingObjects
import geom.Vector2
import cow.GrazingActor
import app.dog.DogActor
import grandpa.GrandpaActor
import ufo.CowActor
import app.actions.Level
import app.village.house.HouseLandscape
import base.Range
import layout.LayoutProvider
import village.VillageArena
import village.cat.Cat
import village.grandma.Grandma
import newyear.NewYearTree

/*
 * The village's actors and layers as the season shots name them: calls of the arena's properties.
 */

fun VillageArena.grandpa(): GrandpaActor = grandpa

fun VillageArena.grandma(): Grandma = grandma

fun VillageArena.dog(): DogActor = dog

fun VillageArena.cat(): Cat = cat

fun VillageArena.cow(): GrazingActor = cow

fun VillageArena.ufo(): CowActor = ufo

fun VillageArena.butterflyLayer(): ButterflyLayer = butterflyLayer

fun VillageArena.bird(): BirdActor = horse

fun VillageArena.seating(): BenchController = benchController

/**
 * The things flying across the sky, which the summer shot shows.
 */
fun VillageArena.extras(): FlyingObjects = flyingObjects

/**
 * The flag by the house, which the shots move.
 */
fun VillageArena.marker(): FlagMarker = FlagMarker(this)

class FlagMarker(private val arena: VillageArena) {
    /**
     * Stands the flag's pole on the ground at world x and depth z given as the vector's x and y.
     */
    fun moveTo(p: Vector2) {
        val projector = arena.landscapeView.worldProjector
        val pole = checkNotNull(arena.villageLandscape.flag.displayObject)
        pole.x = projector.projectX(p.x, p.y)
        pole.y = projector.projectY(0f, p.y)
    }
}

/**
 * The house's inside: its rooms.
 */
fun VillageLandscape.interior(): House = house.house

fun VillageLandscape.basement(): Basement = basement

/**
 * The ground under the village's picture that the shots show below it: its [length] across and
 * its [level], the height it rises to.
 */
class Basement {
    var length = 0f
        private set
    var level = 0f
        private set

    fun setLength(value: Float) {
        length = value
    }

    fun setLevel(value: Float) {
        level = value
    }
}

/**
 * The village's New Year tree.
 */
fun VillageLandscape.tree(): NewYearTree = newYearTree

fun VillageArena.getHouse(): HouseLandscape = house

/**
 * The village's navigation spots.
 */
fun VillageArena.layout(): LayoutProvider = layoutProvider

/**
 * The ground lines of the village, by depth: front, garden, house and meadow.
 */
fun VillageArena.landscapeInfo(): VillageLines = VillageLines(this)

/**
 * The actor visiting the village from the sky (the ufo).
 */
fun VillageArena.visitorHolder(): VisitorHolder = VisitorHolder(this)

class VisitorHolder(private val arena: VillageArena) {
    fun actor(): CowActor = arena.ufo
}

/**
 * The village's ground lines: each is the arena's level of the same name ("front", "garden",
 * "house", "meadow").
 */
class VillageLines(private val arena: VillageArena) {
    fun frontLine(): VillageLine = line("front")

    fun gardenLine(): VillageLine = line("garden")

    fun houseLine(): VillageLine = line("house")

    fun meadowLine(): VillageLine = line("meadow")

    private fun line(id: String): VillageLine = VillageLine(arena.levelSet.getLevel(arena.levelSet.getLevel(id)))
}

/**
 * A ground line: its depth [z] and the x [range] its zones cover.
 */
class VillageLine(private val level: Level) {
    fun z(): Float = level.z

    fun range(): Range {
        val zones = level.findZones()
        if (zones.isEmpty()) return Range(0f, 0f)
        return Range(zones.minOf { it.min }, zones.maxOf { it.max })
    }
}
