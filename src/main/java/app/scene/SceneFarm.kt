package app.scene

import app.actions.ArenaActor
import app.actions.Level.LevelId
import app.village.moroz.MorozRideThrough
import app.village.moroz.MorozSceneBase
import landscape.LandscapePlace
import layout.LayoutNode
import layout.LayoutProvider
import village.VillageArena
import village.tractor.TrailerScript

/*
 * What the scene controller's farm and visitor scenes ask of the arena and its actors.
 */

fun VillageArena.getLandscapePlaces(): LandscapePlaces = LandscapePlaces(this)

/**
 * The places of the village the scenes put actors on, each a level of the arena.
 */
class LandscapePlaces(private val arena: VillageArena) {
    /**
     * The meadow the cow grazes and the horse walks on.
     */
    fun getPasturePlace(): LandscapePlace = LandscapePlace(LevelId("meadow"))

    /**
     * Bunnies come out on any level.
     */
    fun getBunnyPlaces(): List<LandscapePlace> = arena.levelSet.getLevels().map { LandscapePlace(it.id) }

    /**
     * Where the UFO puts the cow down: her meadow.
     */
    fun getUfoCowPlace(): LandscapePlace = getPasturePlace()

    /**
     * Where the UFO puts the dog or the cat down: the garden.
     */
    fun getUfoPetPlace(): LandscapePlace = LandscapePlace(LevelId("garden"))
}

/**
 * The village's route: its navigation spots.
 */
fun VillageArena.getRoute(): LayoutProvider = layoutProvider

fun LayoutProvider.getPoint(id: Int): LayoutNode = getNode(id)

/**
 * The actor's width in the world, its bounds' width.
 */
val ArenaActor.width: Float
    get() = bounds.width

/**
 * Off, the actor stops drifting on its own ([ArenaActor.vx]), so only its scripts move it.
 */
fun ArenaActor.setAutonomous(value: Boolean) {
    if (!value) vx = 0f
}

/**
 * The tractor's trailer variant (4: the pig skiing on a tow rope behind it).
 */
fun TrailerScript.setTowMode(mode: Int) = setVariant(mode)

/**
 * A holiday visitor called by the user comes to the house: Moroz rides on the road and stops to
 * greet (his road ride); Santa's flight always comes over the house with its gift.
 */
fun MorozSceneBase.setArriving(value: Boolean) {
    if (this is MorozRideThrough) roadRide = value
}
