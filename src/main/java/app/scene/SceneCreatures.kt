package app.scene

import animal.AnimalLayer
import butterfly.ButterflyLayer
import app.actions.Arena
import flying.FlyingObjects
import geom.Vector2
import grandpa.SceneTree
import grandpa.getTree
import spine.actor.SpineActor
import stork.Stork
import village.VillageArena
import village.bird.Bird

/*
 * The village's small creatures and their places as the scene controller asks for them.
 */

/**
 * The layer butterflies, moths and fireflies are made for.
 */
fun VillageArena.getInsectFactory(): ButterflyLayer = butterflyLayer

fun VillageArena.getDragonflyFactory(): FlyingObjects = flyingObjects

/**
 * The layer of the small animals passing by (bugs, mice).
 */
fun VillageArena.getBugFactory(): AnimalLayer = animalLayer

fun VillageArena.getMouseFactory(): AnimalLayer = animalLayer

/**
 * The mouse's home, a hole at the house's right corner: its world x and depth (as y).
 */
fun AnimalLayer.getHome(): Vector2 {
    val levels = checkNotNull(parent as? Arena).levelSet
    val house = levels.getLevel(levels.getLevel("house"))
    return Vector2(house.findZones().maxOf { it.max }, house.z)
}

fun VillageArena.getStork(): Stork = Stork(this)

/**
 * The playground: the tree whose branch is the pull-up bar and holds the swings.
 */
fun VillageArena.getPlayground(): SceneTree = getTree()

/**
 * The tree's skeleton, the playground's equipment.
 */
fun SceneTree.getEquipment(): SpineActor = getBodyActor()

/**
 * Places the bird at a random spot of the sky over the viewport, facing a random side.
 */
fun Bird.spawn() = randomizeSpawn()
