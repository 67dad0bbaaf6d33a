/*
 * Maps the scene controller's requests onto the village arena. Each getter takes no arguments,
 * keeps no state and returns one of the arena's properties, so repeated calls give whatever the
 * arena holds at that moment. The season getter at the end does the same for the landscape
 * context.
 */
package app.scene

import app.actors.BirdActor
import app.dog.DogActor
import app.village.moroz.GiftContainer
import app.village.moroz.GrandfatherFrost
import app.village.moroz.Santa
import context.LandscapeContext
import cow.GrazingActor
import dragon.DragonActor
import grandpa.GrandpaActor
import grandpa.SeasonInfo
import grandpa.seasonInfo
import pig.PigActor
import ufo.CowActor
import app.landscape.tasks.LandscapeController
import village.VillageArena
import village.bird.BirdSpawner
import village.bunny.BunnySpawner
import village.cat.Cat
import village.grandma.Grandma
import village.tractor.Tractor
import witch.WitchActor
import witch.YagaActor

/*
 * The village's actors and parts as the scene controller asks for them: calls of the arena's properties.
 */

fun VillageArena.getBirdFactory(): BirdSpawner = lightLayer

/**
 * Returns the arena's flagLayer, typed as the bunny spawner.
 */
fun VillageArena.getBunnyFactory(): BunnySpawner = flagLayer

fun VillageArena.getCat(): Cat = cat

/**
 * Returns cat2, a separate property from the cat that getCat returns.
 */
fun VillageArena.getCatFightActor(): Cat = cat2

fun VillageArena.getCow(): GrazingActor = cow

fun VillageArena.getDog(): DogActor = dog

fun VillageArena.getDragon(): DragonActor = dragon

/**
 * Returns the arena's dustLayer as the gift container.
 */
fun VillageArena.getGiftContainer(): GiftContainer = dustLayer

fun VillageArena.getGrandma(): Grandma = grandma

fun VillageArena.getGrandpa(): GrandpaActor = grandpa

fun VillageArena.getHorse(): BirdActor = horse

fun VillageArena.getLandscapeView(): LandscapeController = landscapeView

fun VillageArena.getMoroz(): GrandfatherFrost = moroz

fun VillageArena.getPig(): PigActor = pig

fun VillageArena.getSanta(): Santa = santa

fun VillageArena.getTractor(): Tractor = tractor

/**
 * The arena's ufo property, typed as CowActor.
 */
fun VillageArena.getUfo(): CowActor = ufo

fun VillageArena.getWitch(): WitchActor = witch

fun VillageArena.getBabaYaga(): YagaActor = yaga

/**
 * The season the landscape shows.
 */
fun LandscapeContext.getSeason(): SeasonInfo = seasonInfo
