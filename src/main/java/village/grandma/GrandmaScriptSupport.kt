package village.grandma

import app.actions.ArenaActor
import game.skate.HumanActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/*
 * What the grandma scripts ask of the actors.
 */

fun LandscapeActor.playSound(name: String) {
    (this as ArenaActor).getSoundPlayer().play(name)
}

/**
 * Plays the sound [name] after [ms] milliseconds.
 */
fun LandscapeActor.playSoundLater(ms: Int, name: String) {
    (this as ArenaActor).getSoundPlayer().playDelayed(ms.toLong(), name)
}

/**
 * Plays [name] on [track]; null when the skeleton has no such animation.
 */
fun LandscapeActor.play(track: Int, name: String, loop: Boolean, inject: Boolean = false): SpineTrackEntry? {
    val actor = this as ArenaActor
    if (!actor.spineObject.state.hasAnimation(name)) return null
    return actor.playAnimation(track, name, loop, inject)
}

fun LandscapeActor.getPseudoZ(): Float = pseudoZ

fun LandscapeActor.setPseudoZ(value: Float) {
    pseudoZ = value
}

fun HumanActor.getSkeleton(): SpineObject = spineObject

/**
 * The entry playing on track 0.
 */
fun HumanActor.getCurrentEntry(): SpineTrackEntry = checkNotNull(getTrackEntries()[0]) { "No animation on track 0" }

/**
 * The animations playing on the tracks, by track.
 */
val HumanActor.animations: Array<String>
    get() = getTrackAnimNames()

/**
 * Ends the action grandma's animation showed (e.g. the phone call): she goes back to her idle.
 */
fun Grandma.completeAction() {
    if (spineObject.state.hasAnimation(defaultAnim)) playAnimation(0, defaultAnim, true)
}

/**
 * The door tracks still playing with grandma's (her way in or out of the house); null when none.
 */
val Grandma.entry: Pair<SpineTrackEntry, SpineTrackEntry>?
    get() = trackLinks.lastOrNull()

fun ArenaActor.setSkin(name: String) {
    setSkinName(name)
}

/**
 * The atlas the actor's images are drawn from, when it is another actor's (e.g. a prop drawn
 * from grandma's).
 */
fun ArenaActor.setSkinAlt(name: String) {
    setAtlasPath(name)
}

fun ArenaActor.setSkeletons(files: Array<String>) {
    skeletonFiles = files
}

/**
 * The arena the actor lives in.
 */
val ArenaActor.host: app.actions.Arena
    get() = getArena()

/**
 * Dresses grandma for [mode] (e.g. "yoga"), a skin of hers.
 */
fun Grandma.setMode(mode: String) {
    applySkin(mode)
}

fun app.actions.ArenaTarget.setDirection(value: Int) {
    direction = value
}

/**
 * Whether the actor is in the arena: shown and not hidden.
 */
val ArenaActor.isSpawned: Boolean
    get() = isVisible && !isHidden

/**
 * Runs [script] on the actor.
 */
fun ArenaActor.attach(script: script.Script) {
    runScript(script)
}

/**
 * Plays grandma's animations with the set of the config [name] (e.g. "skater").
 */
fun Grandma.setOverrideAnim(name: String) {
    setOverrideConfig(getConfig(name))
}

/**
 * The actor running the script, as the sprite its events come from.
 */
val script.Script.sprite: LandscapeActor
    get() = getArenaActor()

/**
 * The actor of the arena named [name]; null when there is none.
 */
fun village.VillageArena.actorByName(name: String): ArenaActor? = when (name) {
    "grandpa" -> grandpa
    "grandma" -> grandma
    "cat" -> cat
    "dog" -> dog
    "tractor" -> tractor
    else -> null
}

/**
 * The navigation node the target stands at.
 */
var app.actions.ArenaTarget.nodeId: Int
    get() = getNodeId()
    set(value) {
        setNodeId(value)
    }

/**
 * The level the target is on.
 */
var app.actions.ArenaTarget.area: app.actions.Level.LevelId
    get() = getLevelId()
    set(value) {
        setLevelId(value)
    }

var app.actions.ArenaTarget.xOffset: Float
    get() = getXOffset()
    set(value) {
        setXOffset(value)
    }

/**
 * The side the actor faces at the target.
 */
var app.actions.ArenaTarget.facing: Int
    get() = direction
    set(value) {
        direction = value
    }
