package app.scene

import butterfly.ButterflyLayer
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
