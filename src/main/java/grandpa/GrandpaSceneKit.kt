package grandpa

import app.actions.playVillageSound
import app.scene.ActorFactory
import engine.startTrack
import game.skate.HumanActor
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import village.VillageArena
import village.grandma.Grandma

/**
 * How a scene moves its human: the inertia mode and the velocity (x, y, z in world units per
 * second) its steps set.
 */
class SceneMotion {
    var inertiaMode = SpineActor.InertiaMode.INERTIA

    val velocity = SceneVelocity()
}

/**
 * A velocity as three values (x, y, z).
 */
class SceneVelocity {
    val values = FloatArray(3)
}

/**
 * The state of the scene's landscape.
 */
class SceneContext(private val human: HumanActor) {
    /**
     * True while the landscape is not played (time is not running).
     */
    fun isSuspended(): Boolean = human.isQuickMode()
}

/**
 * The arena side of a scene: other actors' scenes run on the pig.
 */
class SceneStage(private val arena: VillageArena) {
    /**
     * True while the pig runs a script of its own.
     */
    fun isBusy(): Boolean = arena.pig.script?.isRunning == true

    /**
     * Runs [script] on the pig.
     */
    fun runScript(script: script.Script) {
        arena.pig.runScript(script)
    }
}

/**
 * The grandma, as the grandpa scenes name her.
 */
val VillageArena.grandmaAnimations: Grandma
    get() = grandma

/**
 * Creates the arena's extra actors (the umbrella, buckets...).
 */
val VillageArena.actorFactory: ActorFactory
    get() = ActorFactory(this)

/**
 * Loads the actor [skeleton] of the folder [fileName] playing [animation], at [scale].
 */
fun ActorFactory.loadAnimation(fileName: String, skeleton: String, animation: String, scale: Float) =
    createActor(fileName, skeleton, animation, scale)

/**
 * Adds [callback], told each time the actor is activated.
 */
fun SpineActor.addCallback(callback: (Any?) -> Unit) {
    getActivateTrigger().add(callback)
}

/**
 * Clears the human's scene track (track 0) to the empty animation.
 */
fun HumanActor.clearTrack() {
    clearAnimationTrack(0)
}

/**
 * Puts the track at [seconds] into its animation.
 */
fun SpineTrackEntry.setTrackTime(seconds: Float) {
    trackTime = seconds
}

/**
 * A script step running [tasks] on the scene's task runner, one after another (with the tasks
 * they put in front of them); it finishes when the runner is idle.
 */
open class RunTasksAction(private vararg val tasks: game.skate.WalkAnimations.Task) : app.tasks.ScriptAction() {
    private val runner: game.skate.WalkAnimations.TaskRunner
        get() = (script as game.skate.WalkAnimations).taskRunner

    private var blocking = true

    /**
     * Whether a skip of the step stops its tasks (true) or leaves them to run to their end.
     */
    fun setBlocking(value: Boolean) {
        blocking = value
    }

    override fun doStart() {
        val r = runner
        for (t in tasks) r.add(t)
        r.start()
        if (r.currentTask == null) finish()
    }

    override fun doTick(f: Float) {
        if (runner.currentTask == null) finish()
    }

    override fun skip() {
        super.skip()
        if (!isStarted) return
        if (blocking) runner.cancel()
        finish()
    }
}

/**
 * The spot as the scenes name it.
 */
fun layout.LayoutProvider.getPoint(id: Int): layout.LayoutNode = getNode(id)

fun layout.LayoutNode.getLocation(): geom.Vector2 = position

fun geom.Vector2.getCoordinates(): FloatArray = values

/**
 * Dresses grandpa in the scene's cloth [name] (null: his own again).
 */
fun GrandpaActor.setClothing(name: String?) {
    setClothOverride(name)
    refreshIfLoaded()
}

/**
 * Where the human is going: whether a walk is under way.
 */
class ScenePathfinder(private val human: HumanActor) {
    /**
     * True while the human plays his walk animation.
     */
    fun isActive(): Boolean = human.getTrackAnimNames()[0] == human.walkAnim

    fun isIdle(): Boolean = !isActive()
}

/**
 * The stage of the arena: locked while a shot played on touch runs.
 */
class SceneStageLayer(private val arena: VillageArena) {
    fun isLocked(): Boolean = arena.isBusy()
}

/**
 * The view of the scene's human: his landscape context and the points of his skeleton.
 */
class SceneView(private val human: HumanActor) {
    val context: context.LandscapeContext
        @JvmName("contextValue") get() = human.context

    fun getContext(): context.LandscapeContext = human.context

    fun getModel(): SceneModel = SceneModel(human)

    /**
     * The world point (x, y) of the skeleton's bone [name].
     */
    fun getAnchor(name: String): geom.Vector2 = human.getWorldBoneOffset(name)
}

/**
 * The season the landscape shows, by its [id] ("winter", "summer"...).
 */
class SeasonInfo(id: String) {
    val id: String = id
        @JvmName("idValue") get

    fun getId(): String = id
}

val context.LandscapeContext.seasonInfo: SeasonInfo
    get() = SeasonInfo(season)

/**
 * What a scene paints or plays with in the landscape.
 */
class SceneScenery(private val arena: VillageArena) {
    /**
     * The snowman, as the artist paints it; not visible when the landscape has none.
     */
    val targetObject: SceneTarget
        get() = SceneTarget(arena.getContainer().getChildByNameOrNull("snowman"))
}

class SceneTarget(private val obj: rs.lib.mp.pixi.DisplayObject?) {
    val isVisible: Boolean
        get() = obj?.isVisible == true
}

val VillageArena.scenery: SceneScenery
    get() = SceneScenery(this)

/**
 * Shows the human at his door playing the home-out pair [pair] (his and the door's), and
 * finishes when his animation has played.
 */
class HomeOutTask(private val homePair: Pair<String, String>) : game.skate.WalkAnimations.Task() {
    override fun onEnter() {
        val human = owner
        val door = human.getDoorPoint().coords()
        human.worldX = door[0]
        human.worldZ = door[1]
        human.direction = 2
        human.isVisible = true
        val entry = human.spineController.startTrackSafe(homePair.first)
        val doorEntry = human.getVillageArena().house.startDoorAnimation(homePair.second, human.timeScale)
        if (entry != null && doorEntry != null) human.trackLinks.add(Pair(entry, doorEntry))
        timeLeft = if (entry != null) entry.trackDuration / human.timeScale else 0f
    }
}

private fun SpineActor.startTrackSafe(name: String): SpineTrackEntry? = startTrack(0, name, false)

fun app.tasks.ScriptAction.isDone(): Boolean = isFinished

/**
 * Stops the step where it is.
 */
fun app.tasks.ScriptAction.cancel() {
    skip()
}

/**
 * A random int from 0 until [n].
 */
fun SceneTimeline.randomInt(n: Int): Int = nextInt(0, n)

/**
 * The animation the actor plays on track 0.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.getCurrentAnimation(): String? =
    (this as? SpineActor)?.getTrackAnimNames()?.get(0)

/**
 * The speed factor of the actor's animations.
 */
val yo.lib.mp.gl.landscape.actor.LandscapeActor.baseSpeed: Float
    get() = (this as? HumanActor)?.baseSpeed ?: 1f

/**
 * Whether grandpa is out in the arena (shown).
 */
val GrandpaActor.isSpawned: Boolean
    get() = isVisible

/**
 * Sets the pair (grandpa's, the door's) of animations he goes in with.
 */
fun GrandpaActor.HomeEntryTask.setHomeInAnimations(value: Pair<String, String>) {
    pair = value
}

/**
 * Whether the door closes behind him on its own; the door's own animation closes it, so there is
 * nothing to change here.
 */
@Suppress("UNUSED_PARAMETER")
fun GrandpaActor.HomeEntryTask.setAutoClose(value: Boolean) {
}

/**
 * Drives the scene's human by a velocity (x, y, z; world units a frame at 30 fps): with inertia
 * the velocity follows the wanted one gradually, else at once.
 */
class SceneDrive(private val scene: GrandpaActor2) {
    fun scene(): GrandpaActor2 = scene

    private var inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    private var inertia = 0f
    private var rotating = true
    private val velocity = SceneVelocity()

    fun setInertiaMode(mode: SpineActor.InertiaMode) {
        inertiaMode = mode
        scene.motion.inertiaMode = mode
    }

    /**
     * Seconds the velocity needs to follow a change.
     */
    fun setInertia(value: Float) {
        inertia = value
    }

    /**
     * Whether the human turns to the side he moves to.
     */
    fun setRotating(value: Boolean) {
        rotating = value
    }

    /**
     * How fast the velocity follows the wanted one (a share a second).
     */
    fun acceleration(): Float =
        if (inertiaMode == SpineActor.InertiaMode.INERTIA && inertia > 0f) 1f / inertia else Float.POSITIVE_INFINITY

    /**
     * The velocity now (x, y, z).
     */
    fun state(): SceneVelocity = velocity

    /**
     * Brings the velocity toward [target] (x, z) at [acceleration] and moves the human by it for
     * [dt] seconds.
     */
    fun applyVelocity(target: geom.Vector2, acceleration: Float, dt: Float) {
        val k = if (acceleration.isInfinite()) 1f else minOf(1f, acceleration * dt)
        val v = velocity.values
        v[0] += (target.x - v[0]) * k
        v[2] += (target.y - v[2]) * k
        val human = scene.human
        human.worldX += v[0] * dt * FPS
        human.worldZ += v[2] * dt * FPS
        if (rotating && v[0] != 0f) human.direction = if (v[0] < 0f) 1 else 2
    }

    fun stop() {
        velocity.values.fill(0f)
    }

    companion object {
        private const val FPS = 30f
    }
}

fun SceneVelocity.values(): FloatArray = values

private val speedFunctions = java.util.WeakHashMap<yo.lib.mp.gl.landscape.actor.LandscapeActor, (String, Float) -> Float>()

/**
 * Sets how far the actor moves a frame while it plays an animation: [f] (animation name, track
 * time) gives it, NaN for none.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.setWorldPosition(f: (String, Float) -> Float) {
    speedFunctions[this] = f
}

/**
 * How far the actor moves a frame now, by its animation on track 0 (0 when none is set).
 */
val yo.lib.mp.gl.landscape.actor.LandscapeActor.moveSpeed: Float
    get() {
        val f = speedFunctions[this] ?: return 0f
        val entry = (this as? SpineActor)?.getTrackEntries()?.get(0) ?: return 0f
        val v = f(entry.animationName ?: "", entry.trackTime)
        return if (v.isNaN()) 0f else v
    }

/**
 * The arena level the actor is at.
 */
var yo.lib.mp.gl.landscape.actor.LandscapeActor.levelId: app.actions.Station.Place
    get() = (this as app.actions.ArenaActor).getLevelId()
    set(value) {
        (this as app.actions.ArenaActor).setLevelId(value as app.actions.Level.LevelId)
    }

/**
 * The arena level the human is at.
 */
var HumanActor.levelId: app.actions.Station.Place
    get() = getLevelId()
    set(value) {
        setLevelId(value as app.actions.Level.LevelId)
    }

/**
 * The world x just off the viewport on [side].
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.computeWorldX(side: Int): Float =
    (this as app.actions.ArenaActor).getOffViewportWorldX(side)

/**
 * The entries of the actor's tracks.
 */
val yo.lib.mp.gl.landscape.actor.LandscapeActor.entries: Array<SpineTrackEntry?>
    get() = (this as SpineActor).getTrackEntries()

/**
 * The script the actor runs.
 */
val yo.lib.mp.gl.landscape.actor.LandscapeActor.currentScript: script.Script?
    get() = script

/**
 * The sprite of a scene: its actor.
 */
val script.Script.sprite: yo.lib.mp.gl.landscape.actor.LandscapeActor
    get() = getArenaActor()

/**
 * Dresses grandpa in the scene's cloth [name] (null: his own).
 */
fun GrandpaActor.setCloth(name: String?) {
    setClothing(name)
}

/**
 * Where the levels of the village lie.
 */
class LevelLocator(private val arena: VillageArena) {
    /**
     * The point (z) of the level [place] in the middle of the arena.
     */
    fun locate(place: app.actions.Station.Place): math.Vector3 =
        math.Vector3(0f, 0f, arena.levelSet.getLevel(place as app.actions.Level.LevelId).zAt(0f))
}

val VillageArena.projectionScale: LevelLocator
    get() = LevelLocator(this)

/**
 * Whether the actor is well past the viewport's edge on the side it faces.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.isFarOffViewport(): Boolean =
    (this as app.actions.ArenaActor).isFarOffViewport()

/**
 * Grandpa's state as his scenes read it: whether he is ready (loaded) and his mood [value]
 * (0 low to 1 high).
 */
class SceneState(private val grandpa: GrandpaActor) {
    val isReady: Boolean
        get() = grandpa.isLoaded()

    val value: Float
        get() = grandpa.villageState1.moodValue()
}

/**
 * The arena's navigation spots by id.
 */
class ScenePath(private val navigation: layout.LayoutProvider) {
    fun get(id: Int): geom.Vector2 = navigation.getNode(id).position
}

/**
 * Seconds the scene has run.
 */
fun game.skate.WalkAnimations.getElapsedSeconds(): Float = elapsedSeconds

/**
 * The animations the actor plays, by track.
 */
val yo.lib.mp.gl.landscape.actor.LandscapeActor.currentAnimations: Array<String>
    get() = (this as SpineActor).getTrackAnimNames()

private val speedFactors = java.util.WeakHashMap<yo.lib.mp.gl.landscape.actor.LandscapeActor, (String, Float) -> Float>()

/**
 * Sets the factor of the actor's speed while it plays an animation: [f] (animation name, share
 * of its loop played) gives it, NaN for the usual speed.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.setSpeedFactor(f: (String, Float) -> Float) {
    speedFactors[this] = f
}

/**
 * The factor of the actor's speed now (1 when none is set for its animation).
 */
val yo.lib.mp.gl.landscape.actor.LandscapeActor.speedScale: Float
    get() {
        val f = speedFactors[this] ?: return 1f
        val entry = (this as? SpineActor)?.getTrackEntries()?.get(0) ?: return 1f
        val d = entry.trackDuration
        val v = f(entry.animationName ?: "", if (d > 0f) (entry.trackTime / d) % 1f else 0f)
        return if (v.isNaN()) 1f else v
    }

/**
 * Plays [options] on [track] of the scene's actor, blended in over its mix duration (the scene's
 * usual blend when NaN); null when the skeleton has no such animation.
 */
fun SceneTimeline.setAnimation(track: Int, options: anim.TrackOptions): SpineTrackEntry? {
    val scene = getScene()
    val actor = scene.getArenaActor()
    if (!actor.spineObject.state.hasAnimation(options.name)) return null
    val current = actor.getTrackAnimNames()[track] ?: ""
    val mix = if (options.mixDuration.isNaN()) scene.getTransitionDuration(current, options.name) else options.mixDuration
    return actor.playAnimation(track, options.name, options.loop, false, scene.timeScale, mix)
}

/**
 * Puts the prop actor [name] (loaded into the arena) in grandpa's hands at [offset].
 */
@Suppress("UNUSED_PARAMETER")
fun GrandpaActor.attachItem(
    track: Int, layer: Int, name: String, slot: String?, mass: Float, scale: Float,
    offset: geom.Vector2, pivot: geom.Vector2, angBias: Float, rotation: Float
) {
    val item = getArena().getContainer().getChildByNameOrNull(name) as? SpineActor ?: return
    if (hasAttachedActor(item)) return
    attachActor(item, offset.x, offset.y)
    item.isVisible = true
}

/**
 * Takes the prop [name] out of grandpa's hands and hides it.
 */
fun GrandpaActor.detachItem(name: String) {
    val item = getAttachments()[name]?.actor ?: return
    detachActor(item)
    item.isVisible = false
}

/**
 * Plays the village sound [name] (e.g. "mow_1.ogg") at [volume].
 */
fun app.actions.ArenaSoundPlayer.playSound(name: String, volume: Float = 1f) {
    playVillageSound(name, volume)
}

/**
 * Loads the arena's prop actors.
 */
val app.actions.Arena.skins: ActorFactory
    get() = ActorFactory(this as VillageArena)

/**
 * The fastest grandpa walks.
 */
fun SceneDrive.getMaxSpeed(): Float = scene().human.walkSpeed

/**
 * Moves grandpa by [v] (x, z; a share of [maxSpeed]) for [dt] seconds.
 */
fun SceneDrive.steer(v: geom.Vector2, maxSpeed: Float, dt: Float) {
    val human = scene().human
    human.worldX += v.x * maxSpeed * dt
    human.worldZ += v.y * maxSpeed * dt
}

/**
 * Starts [name] on [track] (replacing what plays there); null when the skeleton lacks it.
 */
fun app.actions.AnimationPlayer.startAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
    setAnimation(track, name, loop)

/**
 * The entries of the actor's tracks.
 */
fun app.actions.ArenaActor.getTracks(): Array<SpineTrackEntry?> = getTrackEntries()

fun yo.lib.mp.gl.landscape.actor.LandscapeActor.getDistanceMeters(): Float = distanceMeters

fun app.actions.Arena.getSoundManager(): sound.SoundManager = soundManager

/**
 * Plays [sound]; [panning] is how strongly it follows the actor's place in the stereo mix, which
 * the player applies itself.
 */
@Suppress("UNUSED_PARAMETER")
fun app.actions.ArenaSoundPlayer.play(sound: sound.Sound, panning: Float) {
    playSound(sound)
}

/**
 * Plays the village sound [name] (e.g. "snore.ogg").
 */
fun app.actions.ArenaSoundPlayer.playNamed(name: String) {
    playVillageSound(name)
}

/**
 * Whether rain (or snow) is likely now.
 */
fun weather.LocationWeather.hasPrecipitation(): Boolean = isRaining

/**
 * Puts the prop actor [name] (loaded into the arena) in grandpa's hands at [offset].
 */
@Suppress("UNUSED_PARAMETER")
fun GrandpaActor.addCarryItemWithDefaults(
    track: Int, layer: Int, name: String, slot: String?, mass: Float, scale: Float, offset: geom.Vector2
) {
    attachItem(track, layer, name, slot, mass, scale, offset, geom.Vector2(0f, 0f), 0f, 0f)
}

/**
 * Takes the prop [name] out of grandpa's hands.
 */
fun GrandpaActor.removeCarryItemByName(name: String) {
    detachItem(name)
}

fun app.actions.ArenaActor.setSkeletonDir(dir: String) {
    setFileName(dir)
}

fun app.actions.ArenaActor.setAtlasDir(dir: String) {
    setAtlasName(dir)
}

fun app.actions.ArenaActor.setAnimationName(name: String) {
    setDefaultAnimation(name)
}

/**
 * The skeleton object playing grandpa's animations in the scene.
 */
val GrandpaActor2.spineObject: rs.lib.mp.spine.SpineObject
    get() = human.spineObject

/**
 * Walks the human to [target] (its spot, offsets and level) and turns him as it says.
 */
class WalkToTargetAction(private val target: app.actions.ArenaTarget) : app.tasks.ScriptAction() {
    private var x = 0f
    private var z = 0f
    private var direction = 0

    private val human: HumanActor
        get() = script.getArenaActor() as HumanActor

    override val name: String
        get() = "walkToTarget"

    override fun doStart() {
        val h = human
        val (p, d) = target.getPositionAndDirection(h)
        x = p.x
        z = if (p.y.isNaN()) h.worldZ else p.y
        direction = d
        h.isVisible = true
        if (kotlin.math.abs(x - h.worldX) >= 1f) h.direction = if (x < h.worldX) 1 else 2
        h.startWalk()
    }

    override fun doTick(f: Float) {
        val h = human
        val dx = x - h.worldX
        val dz = z - h.worldZ
        val dist = kotlin.math.sqrt(dx * dx + dz * dz)
        val step = h.walkSpeed * h.timeScale * f * script.speedFactor
        if (dist <= step || dist < 1f) {
            h.worldX = x
            h.worldZ = z
            h.stopWalk()
            if (direction != 0) h.direction = direction
            finish()
            return
        }
        h.worldX += dx / dist * step
        h.worldZ += dz / dist * step
    }

    override fun skip() {
        super.skip()
        if (isStarted && !isFinished) {
            human.stopWalk()
            finish()
        }
    }
}

/**
 * The scene's human as a moving body: its velocity (x, y, z) is the scene's [SceneDrive] state.
 */
class SceneBody(private val scene: GrandpaActor2) {
    fun getVelocity(): SceneVelocity = scene.commandBuilder.state()

    fun setVelocity(v: math.Vector3) {
        val values = scene.commandBuilder.state().values
        values[0] = v.x
        values[1] = v.y
        values[2] = v.z
    }
}

fun SceneVelocity.getData(): FloatArray = values

/**
 * Plays animations on the scene's human, blended as the request says.
 */
class SceneAnimator(private val scene: GrandpaActor2) {
    fun play(track: Int, request: spine.actor.AnimationRequest): SpineTrackEntry? {
        val actor = scene.human
        if (!actor.spineObject.state.hasAnimation(request.name)) return null
        return actor.playAnimation(track, request.name, request.loop, false, scene.timeScale, request.mixDuration)
    }
}

/**
 * A random int from [from] to [to], both included.
 */
fun SceneTimeline.nextIntInRange(from: Int, to: Int): Int = nextInt(from, to + 1)

fun SceneTimeline.nextInt(n: Int): Int = nextInt(0, n)

/**
 * The apple tree of the village: its body and the overlay its apples fall in.
 */
class SceneTree(private val arena: VillageArena) {
    fun getBodyActor(): SpineActor = find("apple_tree", "tree")

    fun getOverlayActor(): SpineActor = find("apple_tree_apples", "apples")

    private fun find(name: String, skeleton: String): SpineActor {
        val container = arena.getContainer()
        (container.getChildByNameOrNull(name) as? SpineActor)?.let { return it }
        val actor = ActorFactory(arena).createActor("apple_tree", skeleton, "idle", 1f)
        actor.name = name
        return actor
    }
}

fun VillageArena.getTree(): SceneTree = SceneTree(this)

/**
 * The scene's context: its sticky events.
 */
fun context.LandscapeContext.getEventQueue(): StickyEvents = StickyEvents

object StickyEvents {
    fun cancel(name: String) {
        app.actions.ActorEventBus.cancel(name)
    }
}

fun app.actions.ArenaTarget.setDirection(value: Int) {
    direction = value
}

fun app.actions.ArenaTarget.setIgnoreBounds(value: Boolean) {
    isIgnoreBounds = value
}

fun SpineActor.getScale(): Float = scale

/**
 * The model of the scene's landscape: its season.
 */
class SceneModel(private val human: HumanActor) {
    fun getSeason(): SeasonInfo = human.context.seasonInfo
}

// Accessors of the grandpa scenes, as extensions so they do not clash with the scene's properties
// on the JVM.

fun GrandpaActor2.getGrandpa(): GrandpaActor = grandpa

fun GrandpaActor2.getNavigation(): layout.LayoutProvider = human.navigation

fun GrandpaActor2.getAnimationPlayer(): app.actions.AnimationPlayer = animationPlayer

/**
 * Grandpa, who carries the scene's props.
 */
fun GrandpaActor2.getHuman(): GrandpaActor = grandpa

fun GrandpaActor2.getAnimationController(): actions.ActorSignal = animationController

fun GrandpaActor2.getMotion(): SceneBody = SceneBody(this)

val GrandpaActor2.sceneName: String
    get() = getSceneName()

/**
 * The weather of the scene's landscape.
 */
class SceneWeather(private val context: context.LandscapeContext) {
    fun isWinter(): Boolean = context.season == "winter"

    fun isHot(): Boolean = context.weather.isHot

    /**
     * The air temperature (°C; NaN when unknown) (H13).
     */
    val temperature: weather.WeatherValue<Float>
        get() = context.weather.current.temperature

    /**
     * The rain now (H13).
     */
    val rain: weather.Rain
        get() = context.weather.rain
}

/**
 * Moves the scene's human by the scene's velocity ([SceneDrive]).
 */
class SceneTranslator(private val scene: GrandpaActor2) {
    fun setMode(mode: SpineActor.InertiaMode) {
        scene.commandBuilder.setInertiaMode(mode)
    }

    fun velocity(): SceneVelocity = scene.commandBuilder.state()

    fun setVelocity(v: math.Vector3) {
        scene.getMotion().setVelocity(v)
    }

    /**
     * Brings the velocity toward [target] (x, z) at [rate] a second and moves the human by it.
     */
    fun approach(target: geom.Vector2, rate: Float, dt: Float) {
        scene.commandBuilder.applyVelocity(target, rate, dt)
    }
}

fun SceneVelocity.components(): FloatArray = values

/**
 * The sounds of the scene's arena.
 */
class SceneSounds(private val arena: VillageArena) {
    fun sounds(): sound.SoundManager = arena.soundManager
}

/**
 * The sound of [path], ready to play.
 */
fun sound.SoundManager.load(path: String): sound.Sound = getSound(path).also { it.prepare() }

/**
 * Where the human is: at home (hidden in the house) or outside.
 */
class SceneLocation(private val human: HumanActor) {
    fun isAtHome(): Boolean = human.isHidden

    fun isOutside(): Boolean = !human.isHidden
}

/**
 * Plays the scene's animations on its human's tracks.
 */
class SwimPlayer(private val scene: GrandpaActor2) {
    private val human: HumanActor
        get() = scene.human

    /**
     * Plays [name] on [track] ([append]: after what plays there).
     */
    fun playAnimation(track: Int, name: String, loop: Boolean, append: Boolean): SpineTrackEntry? =
        scene.animationPlayer.play(track, name, loop, append)

    fun appendAnimation(track: Int, name: String, loop: Boolean, append: Boolean): SpineTrackEntry? =
        scene.animationPlayer.play(track, name, loop, append)

    fun playWithParams(track: Int, params: spine.actor.AnimationRequest): SpineTrackEntry? =
        scene.getAnimator().play(track, params)

    fun trackEntries(): Array<SpineTrackEntry?> = human.getTrackEntries()

    fun animationNames(): Array<String> = human.getTrackAnimNames()

    fun timeScale(): Float = human.timeScale * scene.timeScale
}

/**
 * The house of the scene's arena: its door.
 */
class SceneHouse(private val arena: VillageArena, private val human: HumanActor) {
    fun doorSpine(): SceneDoor = SceneDoor(arena, human)
}

class SceneDoor(private val arena: VillageArena, private val human: HumanActor) {
    @Suppress("UNUSED_PARAMETER")
    fun startAnimation(name: String, track: Int): SpineTrackEntry? = arena.house.startDoorAnimation(name, human.timeScale)

    @Suppress("UNUSED_PARAMETER")
    fun queueAnimation(name: String, track: Int, loop: Boolean) {
        arena.house.playHouseAnimation(name, human.timeScale, loop)
    }
}

/**
 * Puts the scene's actor at the spot [spotId] moved by ([dx], [dz]).
 */
fun game.skate.WalkAnimations.placeAtPoint(spotId: Int, dx: Float, dz: Float) {
    val p = human.navigation.getNode(spotId).position
    human.worldX = p.x + dx
    human.worldZ = p.y + dz
    human.isVisible = true
}

fun layout.LayoutProvider.get(id: Int): layout.LayoutNode = getNode(id)

/**
 * The water splash shown when grandpa jumps or dives in.
 */
fun GrandpaActor.createSplash(): SpineActor = WaterSplashActor(getArena())

/**
 * The ripples trailing grandpa while he swims.
 */
fun GrandpaActor.createSplashLoop(): SpineActor = WaterPluhActor(getArena())

/**
 * Adds the prop to its arena (loading it), hidden until shown.
 */
fun SpineActor.attach() {
    val actor = this as app.actions.ArenaActor
    actor.isVisible = false
    actor.whenLoaded { }
    actor.getArena().getContainer().addChild(actor)
}

fun SpineActor.spine(): rs.lib.mp.spine.SpineObject = spineObject

/**
 * Grandpa's run profile (how fast he runs).
 */
fun GrandpaActor.runProfile(): motion.RunProfile = motion.RunProfile(getRunSpeed())

fun GrandpaActor.setRunProfile(profile: motion.RunProfile) {
    setRunSpeed(profile.speed)
}

/**
 * The sprint into the water: a third faster than his usual run.
 */
fun GrandpaActor.swimRunProfile(): motion.RunProfile = motion.RunProfile(getRunSpeed() * 1.3f)

fun GrandpaActor.swimwear(): String = nakedFlowersClothes

fun GrandpaActor.setOutfit(name: String?) {
    setClothing(name)
}

/**
 * Grandpa's home and the way into it.
 */
class GrandpaHome private constructor() {
    /**
     * Sends [grandpa] home and in through the door.
     */
    @Suppress("UNUSED_PARAMETER")
    class EnterAction(grandpa: GrandpaActor) : RunTasksAction(DirectScript.ReturnHomeTask()) {
        private var quick = false

        /**
         * Whether he goes straight in.
         */
        fun setQuick(value: Boolean) {
            quick = value
        }
    }
}

fun GrandpaActor2.spineObject(): rs.lib.mp.spine.SpineObject = human.spineObject

/**
 * How grandpa skis: "run_through" crosses the road once and ends.
 */
fun GrandpaSki.setRunMode(mode: String?) {
    setMode(mode)
}

/**
 * The skating move to start with ("jump": he is caught mid-jump).
 */
fun SkatingScene.setMove(move: String?) {
    setAction(move)
}

/**
 * The season the workout is dressed for ("autumn": the slope warmup in flowers).
 */
fun GrandpaWorkoutScene.setSeasonName(name: String?) {
    setSeason(name)
}

// ---- Kite (GrandpaKite) ----

/**
 * The actor the scene's things are added to and placed by: grandpa.
 */
val GrandpaActor2.container: HumanActor
    get() = human

val GrandpaActor2.subject: HumanActor
    get() = human

val GrandpaActor2.landscapeView: app.landscape.tasks.LandscapeController
    get() = human.landscapeView

val GrandpaActor2.activity: SceneActivity
    get() = SceneActivity(human)

val GrandpaActor2.landscape: SceneLandscape
    get() = SceneLandscape(human)

/**
 * Grandpa's skeleton actor, whose tracks the scene's steps set.
 */
val GrandpaActor2.armature: spine.actor.SpineActor
    get() = spineController

/**
 * The scene's queue of steps.
 */
val GrandpaActor2.actionQueue: GrandpaActor2
    get() = this

/**
 * The class of the step running now, null when none runs.
 */
val GrandpaActor2.currentActionClass: kotlin.reflect.KClass<out app.tasks.ScriptAction>?
    get() = currentAction?.let { it::class }

/**
 * Queues the step [action].
 */
fun GrandpaActor2.queueAnimation(action: app.tasks.ScriptAction) {
    add(action)
}

/**
 * Whether grandpa starts the scene where he stands: his idle is blocked, or the starter's flag
 * [flag] is set.
 */
fun GrandpaActor2.isIdleBlocked(flag: Int): Boolean = human.isIdleBlocked || hasFlag(flag)

/**
 * Queues grandpa standing still for [seconds].
 */
fun GrandpaActor2.stand(seconds: Int) {
    add(script.StopScript())
    pauseFor(seconds * 1000L)
}

/**
 * The scene's last step: grandpa walks home and goes in.
 */
fun GrandpaActor2.createShowKite(): RunTasksAction = RunTasksAction(DirectScript.ReturnHomeTask(), DirectScript.StayHomeTask(0f))

/**
 * The stage the scene draws its own things on: [scene] is the landscape view, [rootContainer]
 * the container of the landscape's actors.
 */
class SceneActivity(private val human: HumanActor) {
    val scene: app.landscape.tasks.LandscapeController
        get() = human.landscapeView

    val rootContainer: rs.lib.mp.pixi.DisplayObjectContainer
        get() = human.landscapeView.viewPart.getContainer()
}

/**
 * The landscape of the scene: its context, the folder of its resources, and the release of the
 * resources its scenes loaded.
 */
class SceneLandscape(private val human: HumanActor) {
    val context: context.LandscapeContext
        get() = human.context

    val resourcePath: String
        get() = checkNotNull(human.landscape.requireInfo().localPath)

    /**
     * Lets go of the textures loaded from the landscape's resource folder for its scenes (sprite
     * trees are keyed by their path there).
     */
    fun releaseResources() {
        val manager = human.landscape.getRenderer().textureManager
        for (t in manager.textures.toTypedArray()) {
            if (t.key?.startsWith("$resourcePath/") == true) t.dispose()
        }
    }
}
