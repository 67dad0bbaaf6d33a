package village.grandma

import app.tasks.ScriptAction
import app.village.moroz.Gift
import app.village.moroz.GiftContainer
import grandpa.GrandpaActor
import script.Script
import village.VillageArena
import yo.lib.mp.model.landscape.LandscapeInfo

/*
 * What grandma's wander script asks of the village and of her scenes.
 */

val GrandmaWanderScript.scene: GrandmaScene
    get() = GrandmaScene.of(getArenaActor().getArena() as VillageArena)

val GrandmaWanderScript.grandmaActor: Grandma
    get() = getArenaActor() as Grandma

/**
 * The season of the landscape ("winter"...).
 */
val GrandmaWanderScript.locationName: String
    get() = getArenaActor().landscape.context.season

/**
 * Directs the scenes grandma's wander script runs.
 */
val GrandmaWanderScript.director: Director
    get() = Director(this)

class Director(val script: game.skate.WalkAnimations) {
    /**
     * Ends the scene running now and drops those queued.
     */
    fun finishCurrent() {
        script.commandProcessor.clear()
        val action = script.currentAction ?: return
        action.skip()
        action.finish()
    }
}

fun GrandmaWanderScript.addCommand(action: ScriptAction) {
    addScript(action)
}

fun GrandmaWanderScript.startActivity(action: ScriptAction) {
    addScript(action)
}

fun GrandmaWanderScript.startActivity(script: Script) {
    addScript(script)
}

fun GrandmaWanderScript.runTask(script: Script) {
    addScript(script)
}

val game.skate.WalkAnimations.scriptId: String
    get() = id

/**
 * Binds the scene to the actor of the [director]'s script.
 */
fun game.skate.WalkAnimations.setGrandpa(director: Director) {
    bindActor(director.script.getArenaActor())
}

/**
 * Readies the scene to run.
 */
fun game.skate.WalkAnimations.prepare() {
    resetState()
}

/**
 * The activity grandma goes for.
 */
fun Grandma.setStartActivity(activity: String?) {
    setGoingActivity(null)
    setGoingActivity(activity)
}

fun Grandma.setStartActivity(target: app.actions.ArenaTarget) {
    target.activate()
}

/**
 * Stops grandma where she is and drops the activity she went for.
 */
fun Grandma.stopActor() {
    setMoving(false)
    setGoingActivity(null)
}

val GrandpaActor.currentScript: Script?
    get() = script

fun LandscapeInfo.resetTimestamp(key: String) {
    setAttribute(key, null)
}

/**
 * The gift meant for the actor named [name], if one lies free.
 */
fun GiftContainer.findGift(name: String?): Gift? = if (name == null) null else findFreeGift(name)

val VillageArena.info: ArenaInfo
    get() = ArenaInfo(this)

/**
 * Where the arena's life is now: the level grandma is on.
 */
class ArenaInfo(private val arena: VillageArena) {
    val levelId: app.actions.Level.LevelId
        get() = arena.grandma.getLevelId()
}
