package village.bunny

import app.actions.Arena
import app.landscape.tasks.AbstractLandscapeTask
import app.scene.VillageLandscape
import app.actions.ArenaActor
import app.tasks.PlayAnimationTask
import app.tasks.ScriptAction
import context.LandscapeContext
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor
import village.Animal
import village.AnimalScript
import villagemap.VillageLevelMap
import walking.WalkTarget

// Animal setup in the bunny's terms.

fun Animal.setKind(value: String) {
    animalKind = value
}

/**
 * The default skeleton folder: the one named after the animal kind.
 */
fun Animal.getDefaultDir(): String = animalKind

fun Animal.setSkeletonDir(value: String) {
    baseFolder = value
}

fun Animal.setDefaultSkin(value: String) = setSkin(value)

fun Animal.setIdleAnimation(value: String) {
    defaultAnimation = value
}

/**
 * Loops the idle animation (set before) when [value] is true.
 */
fun Animal.setIdleLoop(value: Boolean) = setLoopAnimation(if (value) defaultAnimation else null)

fun Animal.setSpeed(value: Float) {
    moveSpeed = value
}

fun Animal.setMovementConfig(value: game.actor.ActorConfig) {
    actorConfig = value
}

/**
 * A persistent animal stays when it leaves the scene; others are disposed.
 */
fun Animal.setPersistent(value: Boolean) {
    toDisposeOnExit = !value
}

fun SpineActor.getSpineObject(): SpineObject = spineObject

/**
 * The composite skin the bunny wears, null for none.
 */
var Bunny.state: CppSpineCompositeSkin?
    get() = getCompositeSkin()
    set(value) = setCompositeSkin(value)

/**
 * Places the actor at a random spot of the viewport.
 */
fun ArenaActor.placeRandomly() = placeAtRandomEntrance()

/**
 * Places the actor just off the viewport, behind it, to come in.
 */
fun ArenaActor.placeAtStart() {
    if (!isActivated()) activateActor()
    snapToEntry()
}

fun ArenaActor.startScript(script: script.Script) = runScript(script)

fun Arena.getMap(): VillageLevelMap = VillageLevelMap(levelSet)

fun VillageLandscape.getArena(): Arena = arena

/**
 * The season the landscape shows, e.g. "winter".
 */
fun AbstractLandscapeTask.getSeason(): String = getContext().season

// Easter

/**
 * Whether the context's local date is in Easter week: from the Sunday before Easter to Easter
 * Monday (Western date).
 */
fun LandscapeContext.isEaster(): Boolean {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    calendar.timeInMillis = moment.timestamp() + (moment.timeZone * 3_600_000L).toLong()
    val year = calendar.get(Calendar.YEAR)
    val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
    val easter = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    easter.clear()
    val (month, day) = easterSunday(year)
    easter.set(year, month - 1, day)
    val easterDay = easter.get(Calendar.DAY_OF_YEAR)
    return dayOfYear >= easterDay - 7 && dayOfYear <= easterDay + 1
}

/**
 * Month (1-based) and day of the Western Easter Sunday of [year] (anonymous Gregorian algorithm).
 */
private fun easterSunday(year: Int): Pair<Int, Int> {
    val a = year % 19
    val b = year / 100
    val c = year % 100
    val d = b / 4
    val e = b % 4
    val f = (b + 8) / 25
    val g = (b - f + 1) / 3
    val h = (19 * a + b - d - g + 15) % 30
    val i = c / 4
    val k = c % 4
    val l = (32 + 2 * e + 2 * i - h - k) % 7
    val m = (a + 11 * h + 22 * l) / 451
    val month = (h + l - 7 * m + 114) / 31
    val day = (h + l - 7 * m + 114) % 31 + 1
    return month to day
}

/**
 * What the bunny spawner knows of the landscape's world.
 */
class SpawnWorld(private val context: LandscapeContext) {
    val environment = Environment()

    fun isEaster(): Boolean = context.isEaster()

    inner class Environment {
        /**
         * Rain keeps bunnies in their holes.
         */
        fun isHostile(): Boolean = context.weather.rain.state.isRaining()
    }
}

internal val BunnySpawner.info: SpawnWorld
    get() = SpawnWorld(getContext())

// Bunny session steps

/**
 * Keeps the script running (it thinks again whenever idle) while [value] is true.
 */
fun AnimalScript.setNeedsUpdate(value: Boolean) {
    autoFinish = !value
}

fun AnimalScript.walkTo(target: WalkTarget) {
    add(WalkToAction(target))
}

fun AnimalScript.playAnimation(name: String) {
    add(PlayAnimationTask(name))
}

val AnimalScript.stageContainer: rs.lib.mp.pixi.DisplayObjectContainer
    get() = getArenaActor().getArena().container

/**
 * Moves the animal to the target's x at its move speed (half when crawling), facing the way,
 * then stops there when the target asks for it.
 */
class WalkToAction(private val target: WalkTarget) : ScriptAction() {
    private val animal: Animal
        get() = script.getArenaActor() as Animal

    override fun doStart() {
        val a = animal
        a.direction = if (target.x < a.worldX) 1 else 2
        val speed = if (target.isCrawl) a.moveSpeed / 2f else a.moveSpeed
        if (speed <= 0f) {
            finish()
            return
        }
        a.vx = speed * a.directionSign
        val anim = if (target.isCrawl) "crawl" else "walk"
        if (a.isLoaded() && a.spineObject.state.hasAnimation(anim)) a.playAnimation(0, anim, true)
    }

    override fun doTick(f: Float) {
        val a = animal
        if (abs(target.x - a.worldX) <= abs(a.vx * f) || (target.x - a.worldX) * a.directionSign < 0f) {
            a.worldX = target.x
            arrive()
        }
    }

    override fun skip() {
        super.skip()
        animal.vx = 0f
    }

    private fun arrive() {
        val a = animal
        a.vx = 0f
        if (target.isStop && a.isLoaded() && a.spineObject.state.hasAnimation(a.defaultAnimation)) {
            a.playAnimation(0, a.defaultAnimation, true)
        }
        finish()
    }
}
