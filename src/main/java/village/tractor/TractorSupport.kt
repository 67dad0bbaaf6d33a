package village.tractor

import app.Directions
import app.actions.ArenaActor
import app.actions.Level.LevelId
import app.landscape.tasks.Landscape
import context.LandscapeContext
import context.LandscapeDay
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor
import village.VillageArena
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// Actor setup as the tractor and its trailers write it.

internal fun ArenaActor.setDefaultAnimationName(name: String) {
    baseAnimation = name
}

/**
 * Puts the actor on the arena's level [id]; with no such level the actor keeps no level and its
 * depth is set by its script.
 */
internal fun ArenaActor.setLevelId(id: String) {
    val levelId = LevelId(id)
    if (levelSet.hasLevel(levelId)) setLevelId(levelId)
}

/**
 * The actor's asset folder.
 */
internal fun ArenaActor.setActorId(id: String) {
    parentName = id
}

internal fun ArenaActor.setJsons(files: Array<String>) {
    skeletonFiles = files
}

internal fun LandscapeActor.setDefaultDirection(value: Int) {
    defaultDirection = value
}

internal fun DisplayObject.setScale(value: Float) {
    scale = value
}

internal fun DisplayObject.getScale(): Float = scale

/**
 * 1 facing right, -1 facing left.
 */
internal fun LandscapeActor.getDirectionSign(): Float = Directions.toSign(direction)

internal fun LandscapeActor.getLandscape(): Landscape = landscape

internal fun Landscape.getContext(): LandscapeContext = context

/**
 * The season the context shows, as its day.
 */
internal fun LandscapeContext.getSeasonInfo(): LandscapeDay = getDay()

internal fun LandscapeDay.getSeasonId(): String = seasonId

internal fun SpineActor.applySkin(skin: CppSpineCompositeSkin) {
    setCompositeSkin(skin)
}

internal fun Rectangle.scaled(factor: Float): Rectangle = multiply(factor)

internal fun VillageArena.getHorse(): ArenaActor = horse

/**
 * The places of the village, by their level ids.
 */
internal fun VillageArena.getLocationRegistry(): app.actions.ArenaLocations = app.actions.ArenaLocations(this)

// Trailer script support.

internal fun app.actions.ScriptArenaActor.getActorRuntime(): app.actions.Arena = actorRuntime

internal fun app.actions.ScriptArenaActor.getAnimationPlayer(): app.actions.AnimationPlayer = animationPlayer

internal fun app.actions.ScriptArenaActor.getActorStates(): app.actions.ArenaSoundPlayer = actorStates

internal fun app.actions.ScriptArenaActor.getLandscapeView(): app.landscape.tasks.LandscapeController = view

internal fun app.actions.ScriptArenaActor.getSpineObject(): SpineObject = getArenaActor().spineObject

internal fun script.Script.getCommandProcessor(): script.CommandProcessor = commandProcessor

/**
 * The step running now, null between steps.
 */
internal fun script.CommandProcessor.getCurrent(): app.tasks.ScriptAction? = getCurrentTask()

/**
 * Whether it is night, read live from the context.
 */
internal class NightState(private val context: LandscapeContext) {
    fun getValue(): Boolean = context.getDay().isNight()
}

/**
 * The light of a landscape view.
 */
internal class ViewLight(context: LandscapeContext) {
    val night = NightState(context)
}

internal fun app.landscape.tasks.LandscapeController.getLight(): ViewLight = ViewLight(context)

/**
 * The region the landscape is styled for, as its culture controller tells it.
 */
internal fun LandscapeContext.getLocationManager(): yo.lib.mp.gl.landscape.context.CultureController = getCultureController()

internal fun yo.lib.mp.gl.landscape.context.CultureController.getRegion(): yo.lib.mp.gl.landscape.context.Culture = getCulture()

/**
 * The content choices of the landscape options.
 */
internal class ContentOptions(private val options: context.LandscapeOptions) {
    /**
     * Neutral content shows no regional or branded variants; on when the options enable
     * [NEUTRAL_CONTENT_FEATURE].
     */
    fun isNeutral(): Boolean = options.features.isEnabled(NEUTRAL_CONTENT_FEATURE)

    companion object {
        const val NEUTRAL_CONTENT_FEATURE = 5
    }
}

internal fun LandscapeContext.getOptions(): context.LandscapeOptions = options

internal fun context.LandscapeOptions.getContent(): ContentOptions = ContentOptions(this)

private val ownSoundManagers = java.util.WeakHashMap<LandscapeContext, sound.SoundManager>()

/**
 * The context's sound manager, or (as the arena does) one of its own when the context has none.
 */
internal val LandscapeContext.sounds: sound.SoundManager
    get() = soundManager ?: synchronized(ownSoundManagers) { ownSoundManagers.getOrPut(this) { sound.SoundManager() } }

internal fun sound.Sound.setEnabled(value: Boolean) {
    setPaused(!value)
}

internal fun sound.Sound.stop() {
    dispose()
}

internal fun app.actions.ArenaSoundPlayer.playPath(path: String, volume: Float = 1f) {
    playPathLater(0L, path, false, volume)
}

internal fun ArenaActor.playTrack(trackIndex: Int, name: String, loop: Boolean = false, timeScale: Float = 1f): rs.lib.mp.spine.SpineTrackEntry =
    playAnimation(trackIndex, name, loop, false, timeScale)

internal fun ArenaActor.setSkin(name: String) {
    setSkinName(name)
}

/**
 * The world x just off the viewport on [side] (1 left, 2 right).
 */
internal fun ArenaActor.computeWorldX(side: Int): Float = getOffViewportWorldX(side)

/**
 * How far off the viewport the actor may go before it counts as gone.
 */
internal fun ArenaActor.setFadeDistance(value: Float) {
    offscreenDistance = value
}

/**
 * Whether the actor is busy: activated or running a script.
 */
internal fun spine.actor.SpineActor.isActive(): Boolean = isActivated() || script != null

internal fun ArenaActor.getScaleFactor(): Float = scale

/**
 * Where the actor's trip ends: just off the viewport on the side it heads to, at its depth.
 */
internal fun ArenaActor.findPathEnd(): geom.Vector2 = geom.Vector2(getOffViewportWorldX(direction), worldZ)

internal fun geom.Vector2.getX(): Float = x

internal fun VillageArena.getPig(): pig.PigActor = pig

/**
 * The vehicle the script drives.
 */
internal fun VehicleScript.getActor(): ArenaActor = getArenaActor()
