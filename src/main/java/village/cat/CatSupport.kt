package village.cat

import app.actions.ArenaActor
import app.actions.ArenaTarget
import app.actions.ActivityFlags
import app.actions.Level.LevelId
import app.tasks.ScriptAction
import app.village.moroz.Gift
import app.village.moroz.GiftContainer
import context.LandscapeContext
import platform.BuildFlags
import sound.SoundHandle
import spine.actor.SpineActor
import village.Animal
import village.Pose
import village.VillageArena
import village.animal.AnimalStance
import village.animal.AnimalTargetBase
import village.arena.ArenaState
import village.grandma.Grandma
import village.interactions.InteractionGrandmaCatKnit
import village.interactions.InteractionGrandmaCatPlay
import village.ufo.Ufo
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/*
 * What the cat's scripts ask of the actors and the arena.
 */

/**
 * The level the actor walks on.
 */
var ArenaActor.levelId: LevelId
    get() = getLevelId()
    set(value) {
        setLevelId(value)
    }

val LandscapeActor.directionSign: Float
    get() = (this as ArenaActor).directionSign

val LandscapeActor.projectionScale: Float
    get() = (this as SpineActor).projectionScale

/**
 * Puts the animal back in its own skin and speeds.
 */
fun LandscapeActor.applyDefaultSkin() {
    (this as Animal).restoreDefaultSkin()
}

/**
 * The world x of the viewport's edge on the side [direction] (1 left, 2 right).
 */
fun ArenaActor.angleToDirection(direction: Int): Float = getViewportSideWorldX(direction)

fun ArenaActor.getScale(): Float = scaleX

/**
 * Stops the actor where it is.
 */
fun ArenaActor.stopActor() {
    setMoving(false)
}

fun ArenaActor.setStance(stance: AnimalStance) {
    val animal = this as Animal
    animal.targetPose = stance.pose
}

/**
 * Stands the animal on its level: on the level's depth, in the standing pose.
 */
fun ArenaActor.applyStand() {
    if (getLevelId() != LevelId.default()) {
        worldZ = getLevel().zAt(worldX)
    }
    if (this is Animal) {
        targetPose = Pose.STAND
    }
}

/**
 * Whether the actor is on a level, within the viewport.
 */
fun ArenaActor.isPlaced(): Boolean {
    if (getLevelId() == LevelId.default()) return false
    val range = getViewportWorldXRange()
    return worldX >= range.min && worldX <= range.max
}

/**
 * Starts the animal walking along its level.
 */
fun ArenaActor.startWalking() {
    isVisible = true
    applyStand()
    setMoving(true)
    if (spineObject.state.hasAnimation("walk/default")) playAnimation(0, "walk/default", true)
}

/**
 * Whether the actor has an activity, or is on its way to one.
 */
fun ArenaActor.isBusy(): Boolean = hasActivity()

/**
 * Stops the activity the actor is on: its current step is cut short.
 */
fun ArenaActor.interruptActivity() {
    val action = script?.currentAction ?: return
    action.skip()
    action.finish()
}

/**
 * Stops the actor's script at once.
 */
fun ArenaActor.finishNow() {
    script?.cancel()
}

/**
 * The step the actor's script is on; others wait for it to finish.
 */
fun ArenaActor.getWaitTask(): ScriptAction? = script?.currentAction

fun ArenaActor.isDebugMode(): Boolean = BuildFlags.debug

/**
 * Loads the actor's skeleton; the task to wait for.
 */
fun ArenaActor.resolve(): rs.core.task.Task? = startLoad()

fun ArenaActor.playAnimationOn(name: String, loop: Boolean) {
    if (spineObject.state.hasAnimation(name)) playAnimation(0, name, loop)
}

/**
 * Whether the target is open to [actor]: available and, when it has a level, on the actor's.
 */
fun ArenaTarget.canApplyTo(actor: ArenaActor): Boolean {
    if (!canApply()) return false
    return getLevelId() == LevelId.default() || getLevelId() == actor.getLevelId()
}

/**
 * How likely the UFO is to abduct an animal, as a factor of the base chance.
 */
val Ufo.abductionChance: Float
    get() = 1f

fun VillageArena.getCat(): Cat = cat

fun VillageArena.getGrandma(): Grandma = grandma

fun VillageArena.getUfo(): Ufo = ufo

fun VillageArena.getArenaState(): ArenaState = ArenaState.of(this)

/**
 * When the cat last sat down and lay down.
 */
fun VillageArena.getCatStats(): Cat = cat

/**
 * The gifts lying in the village.
 */
fun VillageArena.getVillage(): GiftContainer = dustLayer

fun VillageArena.getStateFlags(): ActivityFlags = ActivityFlags.of(this)

/**
 * Whether the UFO may take [actor]: it is visible and within the viewport.
 */
fun VillageArena.canAbduct(actor: ArenaActor): Boolean = actor.isVisible && actor.isPlaced()

fun VillageArena.playSoundFor(sound: SoundHandle) {
    sound.play()
}

/**
 * The gift meant for the actor named [name], if one lies free.
 */
fun GiftContainer.findGift(name: String?): Gift? = if (name == null) null else findFreeGift(name)

fun GiftContainer.remove(gift: Gift) {
    removeGift(gift)
}

/**
 * The interaction grandma offers the cat: knitting while she knits, else play.
 */
fun Grandma.getInteraction(): Any =
    if (getActivity() == "activity_knit" || getGoingActivity() == "activity_knit") InteractionGrandmaCatKnit(this)
    else InteractionGrandmaCatPlay(this)

/**
 * The landscape's settings the cat reads: the season of its home.
 */
val LandscapeContext.config: LandscapeConfig
    get() = LandscapeConfig(this)

class LandscapeConfig(private val context: LandscapeContext) {
    val home: Home
        get() = Home(context)

    class Home(private val context: LandscapeContext) {
        fun getSeasonId(): String = context.season
    }
}

/**
 * Offsets added to the target's x for an actor coming from the left ([0]) and the right ([1]).
 */
fun AnimalTargetBase.setDirectionOffsets(offsets: Array<Float>) {
    directionOffsets = offsets
}

/**
 * The direction the animal faces at the target.
 */
fun AnimalTargetBase.setDirection(value: Int) {
    direction = value
}

/**
 * Where the target starts, as its world x.
 */
var ArenaTarget.startX: Float
    get() = x
    set(value) {
        x = value
    }

/**
 * Whether [actor] can play the snow scene: snow lies in the village and the scene's end spot stays
 * inside the viewport.
 */
fun CatUnderSnowScene.Companion.isSnowing(actor: ArenaActor): Boolean =
    actor.landscape.context.season == "winter" && isOutsideSnow(actor)
