package grandpa

import app.actions.ScriptArenaActor
import app.tasks.ScriptAction
import context.LandscapeContext
import game.skate.HumanActor
import game.skate.WalkAnimations
import layout.LayoutProvider
import projection.Projector
import random.WeightedRandom
import spine.actor.SpineActor
import village.VillageArena

/*
 * Helpers of grandpa's scenes (H13): the scene's arena, spots and placing, read through the
 * script's actor.
 */

/**
 * One of the weighted values, picked at random.
 */
fun <T> WeightedRandom<T>.select(): T = pick()

/**
 * The human has left his scene: no activity is pending for him any more.
 */
fun HumanActor.exited() {
    setGoingActivity(null)
}

/**
 * The landscape context the scene's actor lives in.
 */
fun ScriptArenaActor.getContext(): LandscapeContext = getArenaActor().context

/**
 * Whether the weather suits sitting outside: it does not rain.
 */
fun LandscapeContext.isSuitable(): Boolean = !weather.isRaining

/**
 * The village arena of the scene's actor.
 */
fun ScriptArenaActor.getVillageArena(): VillageArena = getArenaActor().getArena() as VillageArena

/**
 * The arena's spots (numbered nodes).
 */
fun VillageArena.getLayout(): LayoutProvider = layoutProvider

/**
 * The spots of the scene's arena.
 */
fun ScriptArenaActor.getWaypoints(): LayoutProvider = getArenaActor().navigation

/**
 * The spot [id].
 */
fun LayoutProvider.point(id: Int): layout.LayoutNode = getNode(id)

/**
 * The x offset of [actor]'s seat from a spot: the actor's stand offset, grandpa to the left of it
 * and others to the right.
 */
fun LayoutProvider.xOf(actor: HumanActor): Float {
    val side = if (actor is GrandpaActor) -1f else 1f
    return side * actor.getStandOffset()
}

/**
 * The scene's actor as a spine actor.
 */
fun ScriptArenaActor.getSpineActor(): SpineActor = spineActor

/**
 * The world scale of the actor's skeleton.
 */
fun SpineActor.getWorldScale(): Float = getBaseScale()

/**
 * Puts the scene's actor at spot [spotId] moved by [offset] (x, z).
 */
fun ScriptArenaActor.placeAt(spotId: Int, offset: geom.Vector2) {
    getSpineActor().setWorldPositionXZ(getWaypoints().point(spotId).position().add(offset))
}

/**
 * The screen point of the world point [p] (x, z) on the ground.
 */
fun Projector.project(p: geom.Vector2): geom.Vector2 = geom.Vector2(projectX(p.x, p.y), projectY(0f, p.y))

/**
 * The world x of screen x [x] at depth [z].
 */
fun Projector.toX(x: Float, z: Float): Float = toWorldX(x, z)

/**
 * The world y of screen y [y] at depth [z].
 */
fun Projector.toY(y: Float, z: Float): Float = toWorldY(y, z)

fun geom.Vector2.subtract(v: geom.Vector2): geom.Vector2 = sub(v)

/**
 * Clears the animations the human plays, so the next one starts fresh.
 */
fun HumanActor.resetAnimation() {
    for (i in 0 until 5) clearAnimationTrack(i)
}

/**
 * The levels of the village arena.
 */
fun VillageArena.getLevels(): app.actions.LevelSet = levels

/**
 * The arena the scene's actor lives in.
 */
fun ScriptArenaActor.getScriptArena(): app.actions.Arena = getArenaActor().getArena()

/**
 * Readies the scene's actors: they stop and their extra tracks are cleared.
 */
fun WalkAnimations.prepareActors() {
    addScript(WalkAnimations.PrepareScript())
}

/**
 * Loads the actor and runs [onLoaded] once it is loaded.
 */
fun app.actions.ArenaActor.whenLoaded(onLoaded: (SpineActor) -> Unit) {
    startLoad()
    whenReady(onLoaded)
}

/**
 * Puts the actor at the world point [p] (x, z).
 */
fun SpineActor.setWorldPositionXZ(p: geom.Point) {
    setWorldPositionXZ(geom.Vector2(p.coords()[0], p.coords()[1]))
}

/**
 * Shows the human, come out where he is placed.
 */
fun HumanActor.appear() {
    setVisible(true)
}

/**
 * Queues a wait of [ms].
 */
fun WalkAnimations.pause(ms: Long) {
    pauseFor(ms)
}

/**
 * Queues the animation [name], played once.
 */
fun WalkAnimations.runAnimation(name: String) {
    queueAnimation(name)
}

/**
 * Queues the end of the script, after the steps queued before.
 */
fun WalkAnimations.complete() {
    add(app.actions.FinishAction())
}

/**
 * Queues the step [action].
 */
fun WalkAnimations.addTaskActor(action: ScriptAction) {
    addScript(action)
}

/**
 * Queues the task [task] as a step.
 */
fun WalkAnimations.addTaskActor(task: WalkAnimations.Task) {
    addScript(task)
}

/**
 * The human's way into his home.
 */
fun WalkAnimations.createEnterHomeTask(): WalkAnimations.Task = human.createEntryTask()

/**
 * Brings the human out of his home (when he is in) as the next step.
 */
fun WalkAnimations.leaveHome() {
    addScript(LeaveHomeScript())
}

/**
 * Puts the scene's actor at spot [spotId].
 */
fun WalkAnimations.placeAtPoint(spotId: Int) {
    val p = getWaypoints().point(spotId).position()
    human.setWorldPositionXZ(geom.Vector2(p.x, p.y))
}

/**
 * The arena of the scene's actor.
 */
fun ScriptArenaActor.getArena(): app.actions.Arena = getArenaActor().getArena()

/**
 * Whether the arena is busy with a shot played on touch, so scenes keep their extras short.
 */
fun app.actions.Arena.isBusy(): Boolean = (this as? arena.ArenaScene)?.getTouchController()?.currentShot != null

/**
 * How fast the human walks, as a factor of his walk speed.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.setPace(value: Float) {
    (this as? app.actions.ArenaActor)?.setSpeedFactor(value)
}

/**
 * The random source and clock of a scene.
 */
class SceneTimeline(private val scene: WalkAnimations) {
    /**
     * The scene this timeline belongs to. (H14)
     */
    fun getScene(): WalkAnimations = scene

    fun nextFloat(): Float = kotlin.random.Random.nextFloat()

    fun nextInt(from: Int, until: Int): Int = kotlin.random.Random.nextInt(from, until)

    fun nextBoolean(): Boolean = kotlin.random.Random.nextBoolean()

    /**
     * Seconds the scene has run.
     */
    fun elapsed(): Float = scene.elapsedSeconds

    /**
     * Whether the scene is over.
     */
    fun isDone(): Boolean = scene.isFinished
}

val WalkAnimations.timeline: SceneTimeline
    get() = SceneTimeline(this)

/**
 * Grandpa's condition as his scenes read it: heat from the weather, tiredness from his mood.
 */
class GrandpaCondition(private val grandpa: GrandpaActor) {
    private val weather: weather.LocationWeather
        get() = grandpa.context.weather

    /**
     * Whether it is hot (25 °C or more).
     */
    fun isHot(): Boolean = weather.isHot

    /**
     * How hot it is, 0 at 25 °C or less to 1 at 35 °C or more.
     */
    fun getHeat(): Float {
        val t = weather.current.temperature.value
        if (t.isNaN()) return 0f
        return ((t - 25f) / 10f).coerceIn(0f, 1f)
    }

    /**
     * Whether he is tired (his mood is at its low stage), so he stretches first.
     */
    fun needsStretch(): Boolean = grandpa.villageState1.moodStage() == 1

    /**
     * Whether he is in a cheerful mood.
     */
    fun isActive(): Boolean = grandpa.villageState1.moodType() == 1
}

/**
 * Grandpa's condition (heat, tiredness) for the scene.
 */
fun GrandpaActor2.getGrandpaSprite(): GrandpaCondition = GrandpaCondition(grandpa as GrandpaActor)

fun geom.Vector2.getValues(): FloatArray = values()

/**
 * The sound player of the scene's actor.
 */
fun ScriptArenaActor.getActorStates(): app.actions.ArenaSoundPlayer = actorStates

/**
 * The gait the actor moves with ("walk", "run"...).
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.getSpeed(): String = (this as? SpineActor)?.getBaseActivity() ?: "walk"

/**
 * The animations on the actor's tracks (null where a track is empty).
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.getTracks(): Array<rs.lib.mp.spine.SpineTrackEntry?> =
    (this as SpineActor).getTrackEntries()

/**
 * The depth value of the scene (which way it walks in depth).
 */
fun GrandpaActor2.getDepthValue(): Int = depthValue

/**
 * Tilts the scene's human by [degrees].
 */
fun WalkAnimations.setTilt(degrees: Float) {
    human.rotation = degrees
}

/**
 * Brings the human out of his home by the door [door] as the next step, with the scene's home-out
 * animations ([WalkAnimations.getHomeExitAnimation]).
 */
fun WalkAnimations.exitHome(door: Int) {
    addScript(HomeOutTask(getHomeExitAnimation(door)))
}

/**
 * The pair of animations (grandpa's and the door's) the entry plays.
 */
fun GrandpaActor.HomeEntryTask.setAnimationPair(value: Pair<String, String>) {
    pair = value
}

/**
 * Whether the door closes behind him: the door's animation of the pair decides it (the well's
 * "open_home_in_well" leaves it open), so nothing is set here.
 */
@Suppress("UNUSED_PARAMETER")
fun GrandpaActor.HomeEntryTask.setCloseDoor(value: Boolean) {
}

/**
 * Plays [name] on [track] of the script's actor.
 */
fun app.actions.AnimationPlayer.playAnimation(track: Int, name: String, loop: Boolean): rs.lib.mp.spine.SpineTrackEntry? =
    play(track, name, loop)

/**
 * The skeleton of the actor.
 */
fun SpineActor.getSpineObject(): rs.lib.mp.spine.SpineObject = spineObject

/**
 * The step events of an arena's tracks: a step index told to its subscribers.
 */
class TrackEvents {
    private val listeners = ArrayList<(Int) -> Unit>()

    fun subscribe(listener: (Int) -> Unit) {
        listeners.add(listener)
    }

    fun unsubscribe(listener: (Int) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(step: Int) {
        for (l in listeners.toList()) l(step)
    }
}

private val trackEventsOf = java.util.WeakHashMap<app.actions.Arena, TrackEvents>()

/**
 * The step events of the arena's tracks.
 */
fun app.actions.Arena.getTrackEvents(): TrackEvents = trackEventsOf.getOrPut(this) { TrackEvents() }

/**
 * The velocity (x, y, z) the scene moves the human with.
 */
fun SceneDrive.getPosition(): SceneVelocity = scene().motion.velocity

/**
 * Stops (false) the scene moving the human: the velocity is cleared.
 */
fun SceneDrive.setActive(value: Boolean) {
    if (!value) scene().motion.velocity.values.fill(0f)
}

fun SceneVelocity.getCoords(): FloatArray = values

private val involvedOf = java.util.WeakHashMap<WalkAnimations, MutableList<Any>>()

/**
 * The other actors (or groups, e.g. the chickens) the scene involves while it runs.
 */
fun WalkAnimations.getInvolvedActors(): MutableList<Any> = involvedOf.getOrPut(this) { ArrayList() }

/**
 * The arena's spots, as the scenes aim at them.
 */
val VillageArena.target: LayoutProvider
    get() = layoutProvider

/**
 * The x offset of [actor]'s place at a spot (its seat on the bench).
 */
fun LayoutProvider.projectX(actor: HumanActor): Float = xOf(actor)

/**
 * The human whose place the scene takes.
 */
fun WalkAnimations.getPlace(): HumanActor = human

/**
 * Tells the scripts listening on the landscape view's bus (the chickens) that food was thrown at
 * the spot [spotId]: an event "trigger" with the spot as its value.
 */
fun app.landscape.tasks.LandscapeController.triggerAt(spotId: Int) {
    script.EventBus.of(this).dispatch(script.EventBus.Event("trigger", null, spotId))
}

/**
 * Plays [request] on [track] of the script's actor. The skeleton runtime plays forward only, so
 * a reversed request plays its animation forward too (its end is the same pose).
 */
fun app.actions.AnimationPlayer.applyAnimation(track: Int, request: spine.AnimationRequest): rs.lib.mp.spine.SpineTrackEntry? =
    play(track, request.name, request.loop)

fun SceneMotion.setInertiaMode(value: SpineActor.InertiaMode) {
    inertiaMode = value
}

/**
 * The top speed the actor moves at.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.setWalkSpeed(value: Float) {
    (this as? app.actions.ArenaActor)?.setMaxSpeed(value)
}

/**
 * Puts the scene's actor at spot [spotId].
 */
fun WalkAnimations.setWorldPosition(spotId: Int) {
    placeAtPoint(spotId)
}

/**
 * Queues the step [action].
 */
fun WalkAnimations.addCommand(action: ScriptAction) {
    addScript(action)
}

fun WalkAnimations.addCommand(task: WalkAnimations.Task) {
    addScript(task)
}

fun WalkAnimations.addCommand(script: script.Script) {
    addScript(script)
}

/**
 * Gives grandpa back his own skin and clothes.
 */
fun GrandpaActor2.restoreDefaultSkin() {
    val g = grandpa as GrandpaActor
    g.setSkinOverride(null)
    g.setClothOverride(null)
}

/**
 * How fast time runs for the script's steps.
 */
fun script.Script.setClock(value: Float) {
    speedFactor = value
}

fun VillageArena.getGrandpa(): GrandpaActor = grandpa

fun VillageArena.getGrandma(): village.grandma.Grandma = grandma

/**
 * The script the actor runs, null when none.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.getScript(): script.Script? = script

// ---- Sled rides ----

/**
 * Grandpa, who runs the scene.
 */
val GrandpaActor2.grandpaActor: GrandpaActor
    get() = grandpa as GrandpaActor

/**
 * Grandma, who rides with him.
 */
val GrandpaActor2.grandmaActor: village.grandma.Grandma
    get() = activateActor().grandma

/**
 * The sign of the actor's facing: -1 left, 1 right.
 */
fun app.actions.ArenaActor.getDirectionSign(): Float = directionSign

/**
 * Moves the human [distance] along his facing.
 */
fun HumanActor.advanceBy(distance: Float) {
    setWorldX(getWorldX() + directionSign * distance)
}

/**
 * Stops what the human does: his script is cancelled.
 */
fun HumanActor.clearActions() {
    script?.cancel()
}

/**
 * Puts the human back in his standing pose: his tracks are cleared and he stands idle.
 */
fun HumanActor.resetPose() {
    resetAnimation()
    standIdle()
}

/**
 * Stops the scene where it is: it finishes as cancelled.
 */
fun WalkAnimations.interrupt() {
    cancel()
}

/**
 * Whether the script has started and not finished.
 */
fun script.Script.isStarted(): Boolean = isRunning

/**
 * The season of the scene's landscape ("winter", "summer"...).
 */
fun WalkAnimations.getSeason(): String = human.context.season

/**
 * A random value in the range.
 */
fun base.Range.nextValue(): Float = random.RandomUtil.randomFloat(this)

fun base.Range.sample(): Float = nextValue()

/**
 * How fast the landscape's time runs.
 */
fun app.math.TimeScale.factor(): Float = getSpeed()

/**
 * The human's bounds without the sled.
 */
fun HumanActor.getDefaultBounds(): rs.lib.mp.pixi.Rectangle = getSkeletonBounds()

/**
 * The human's bounds on the sled: his own widened by half his width on each side, for the sled
 * under him.
 */
fun HumanActor.getRideBounds(): rs.lib.mp.pixi.Rectangle {
    val b = getSkeletonBounds()
    return rs.lib.mp.pixi.Rectangle(b.x - b.width / 2f, b.y, b.width * 2f, b.height)
}

fun rs.lib.mp.pixi.Rectangle.set(other: rs.lib.mp.pixi.Rectangle) {
    copyFrom(other)
}

/**
 * Puts the human on the village level [id] (road, backyard).
 */
fun HumanActor.setLevel(id: map.VillageLevel.Id) {
    setLevelId(id.levelId)
}

/**
 * Readies the animation [name] on the human's track 0, so the ride starts with it.
 */
fun HumanActor.prepareAnimation(name: String) {
    setAnimation(0, name, true)
}

/**
 * Puts grandpa on the sled: his "sled" config.
 */
fun GrandpaActor.startSledRide() {
    setOverrideConfig(game.actor.ActorConfig().also { it.setName("sled") })
}

/**
 * Takes grandpa off the sled: his own config again.
 */
fun GrandpaActor.stopSledRide() {
    setOverrideConfig(null)
}

/**
 * Whether the ride has carried grandpa far out of view.
 */
fun GrandpaActor.isRideFinished(): Boolean = isFarOffViewport()

/**
 * Grandma's part of the ride: she shows up on the sled, at grandpa's place.
 */
fun village.grandma.Grandma.createAnimationTask(): ScriptAction = app.tasks.CallbackTask {
    setVisible(true)
    val g = (getArena() as VillageArena).grandpa
    setWorldX(g.getWorldX())
    setWorldZ(g.getWorldZ() + 1f)
}

// ---- Gift unwrapping ----

/**
 * The village arena of the scene.
 */
val WalkAnimations.arena: VillageArena
    get() = getVillageArena()

/**
 * The room the gifts lie in.
 */
val app.actions.Arena.room: app.village.moroz.GiftContainer
    get() = (this as VillageArena).dustLayer

/**
 * The sounds of the arena.
 */
val app.actions.Arena.audio: sound.SoundManager
    get() = soundManager

/**
 * The sound at [path] (under the sound assets), ready to be prepared and played.
 */
fun sound.SoundManager.loadSound(path: String): sound.Sound = getSound(path)

/**
 * Plays the loaded sound [sound].
 */
fun app.actions.ArenaSoundPlayer.playLoaded(sound: sound.Sound) {
    sound.play()
}

/**
 * Plays the sound effect at [path].
 */
fun app.actions.ArenaSoundPlayer.playEffect(path: String) {
    play(path)
}

/**
 * The scale of the human's body.
 */
val HumanActor.bodyScale: Float
    get() = getBaseScale()

/**
 * Tells [handler] the scene's animation events (e.g. "complete" of the unwrapping).
 */
fun WalkAnimations.onEventSetter(handler: (actions.ActorSignal.Event) -> Unit) {
    animationController.addListener(actions.ActorSignal.Listener<actions.ActorSignal.Event> { handler(it) })
}

/**
 * Queues the end of the scene: the human stands idle again and the scene finishes.
 */
fun WalkAnimations.queueFinishAnimations() {
    add(app.tasks.CallbackTask { human.standIdle() })
    add(app.actions.FinishAction())
}

/**
 * The kind of gift (its type).
 */
val app.village.moroz.Gift.variant: Int
    get() = type

fun app.actions.ArenaTarget.getOffsetX(): Float = getXOffset()

fun app.actions.ArenaTarget.setOffsetX(value: Float) {
    setXOffset(value)
}

/**
 * The scene the actor plays on reaching the gift.
 */
fun app.village.moroz.Gift.GiftFlight.setFactory(factory: () -> script.Script) {
    setSceneFactory(factory)
}

// ---- Sunbathing ----

fun <T> weather.WeatherValue<T>.value(): T = value

/**
 * Whether it rains now.
 */
fun weather.Rain.isActive(): Boolean = state.isRaining()

/**
 * The sky as a scene reads it: where the sun stands.
 */
class SceneSky(private val context: LandscapeContext) {
    fun sun(): SceneSun = SceneSun(context)
}

class SceneSun(private val context: LandscapeContext) {
    /**
     * The sun's place over the horizon.
     */
    val horizontal: SunHorizontal
        get() = SunHorizontal(context.model.sun.position.elevation.toFloat())
}

/**
 * The sun's [altitude] over the horizon, in degrees.
 */
class SunHorizontal(val altitude: Float)

fun WalkAnimations.sky(): SceneSky = SceneSky(human.context)

/**
 * The animations on the scene's actor's tracks.
 */
class SceneAnimationState(private val actor: SpineActor) {
    fun animationNames(): Array<String> = actor.getTrackAnimNames()
}

fun WalkAnimations.animationState(): SceneAnimationState = SceneAnimationState(human)

/**
 * Seconds the scene has run.
 */
val WalkAnimations.time: Float
    get() = elapsedSeconds

/**
 * Queues the step [action].
 */
fun WalkAnimations.enqueue(action: ScriptAction) {
    add(action)
}

/**
 * Goes on after the scene's own steps: the human walks home and the scene finishes.
 */
fun WalkAnimations.resume() {
    addScript(movement.WalkToPointTask(2))
    addScript(movement.ArriveTask())
    addScript(createEnterHomeTask())
    add(app.actions.FinishAction())
}

/**
 * Turns the human to [direction].
 */
fun WalkAnimations.setFacing(direction: Int) {
    human.direction = direction
}

private val eventBuses = java.util.WeakHashMap<WalkAnimations, script.ActorEventBus>()

/**
 * The scene's event bus.
 */
fun WalkAnimations.events(): script.ActorEventBus = eventBuses.getOrPut(this) { script.ActorEventBus() }

// ---- The snowman ----

fun VillageArena.getCharacters(): VillageCharacters = VillageCharacters(this)

/**
 * How the scene moves grandpa (his velocity).
 */
fun GrandpaActor2.applyDirection(): SceneMotion = motion

fun SceneMotion.getVelocity(): SceneVelocity = velocity

/**
 * The human the step moves.
 */
fun tasks.ActorTask.getOwner(): HumanActor = scene.human

fun HumanActor.getTimeScale(): Float = timeScale

/**
 * The step is done.
 */
fun tasks.ActorTask.complete() {
    finish()
}

/**
 * The arena's places (spots) as the scene's configuration gives them.
 */
class SceneConfig(private val layout: LayoutProvider) {
    fun getLocation(id: Int): layout.LayoutNode = layout.getNode(id)
}

fun WalkAnimations.getDefaultConfig(): SceneConfig = SceneConfig(getWaypoints())

/**
 * The village's records: the landscape info the scene notes its times in.
 */
class VillageRecords(private val human: HumanActor) {
    fun getRecords(): yo.lib.mp.model.landscape.LandscapeInfo = human.landscapeInfo
}

fun WalkAnimations.dragonVillageData(): VillageRecords = VillageRecords(human)

/**
 * Whether the scene was cancelled.
 */
val WalkAnimations.aborted: Boolean
    get() = isCancelled

/**
 * Ends the scene now.
 */
fun WalkAnimations.finishScript() {
    finish()
}

/**
 * Whether grandpa carries a prop.
 */
fun GrandpaActor.hasCarryItem(): Boolean = getAttachments().isNotEmpty()

/**
 * Queues [block] as a step.
 */
fun WalkAnimations.addCallback(block: () -> Unit) {
    add(app.tasks.CallbackTask(block))
}

// ---- Shaman, woodcutter ----

/**
 * The landscape the scene plays in (its weather...).
 */
val WalkAnimations.environment: LandscapeContext
    get() = human.context

/**
 * Whether the weather keeps grandpa from his walks: rain is likely.
 */
val LandscapeContext.isBadWeather: Boolean
    get() = weather.isRaining

/**
 * The rain or snow falling now.
 */
val weather.LocationWeather.precipitation: weather.Rain
    get() = rain

/**
 * The season of the scene ("winter"...).
 */
val WalkAnimations.sceneName: String
    get() = getSeason()

/**
 * A step where the human stands idle.
 */
fun WalkAnimations.createIdleTask(): ScriptAction = app.tasks.CallbackTask { human.standIdle() }

/**
 * Whether the arena is gone (disposed).
 */
val app.actions.Arena.detached: Boolean
    get() = isDisposed

/**
 * The arena's sounds.
 */
val app.actions.Arena.sounds: sound.SoundManager
    get() = soundManager

/**
 * Readies the sound to play.
 */
fun sound.Sound.load() {
    prepare()
}

/**
 * The sound player of the scene's actor.
 */
val WalkAnimations.soundPlayer: app.actions.ArenaSoundPlayer
    get() = actorStates

fun app.actions.ArenaSoundPlayer.playSound(sound: sound.Sound) {
    sound.play()
}

/**
 * Puts the scene's human at the world point [p] (x, z).
 */
fun WalkAnimations.setWorldPos(p: geom.Vector2) {
    human.setWorldPositionXZ(p)
}

fun HumanActor.removeCarryItemByName(name: String) {
    (this as? GrandpaActor)?.removeCarryItemByName(name)
}

/**
 * Takes every prop out of the human's hands.
 */
fun HumanActor.clearCarryItem() {
    for (name in getAttachments().keys.toList()) (this as? GrandpaActor)?.removeCarryItemByName(name)
}

fun HumanActor.addCarryItemWithDefaults(
    track: Int, layer: Int, name: String, slot: String?, mass: Float, scale: Float, offset: geom.Vector2
) {
    (this as? GrandpaActor)?.addCarryItemWithDefaults(track, layer, name, slot, mass, scale, offset)
}

/**
 * The sound [name] of the village sounds, for the actor's steps.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor?.findSound(name: String): sound.Sound =
    (this as app.actions.ArenaActor).getArena().soundManager.getSound("village/$name")

/**
 * Grandpa's mood kind (1 happy, 2 sad, 0 plain).
 */
fun mood.VillageState.state(): Int = moodType()

/**
 * How far his mood has come (0 to 1).
 */
fun mood.VillageState.progress(): Float = moodValue()

/**
 * The depth grandpa is drawn at (NaN: his own).
 */
fun GrandpaActor.setPseudoZ(value: Float) {
    extraZ = if (value.isNaN()) 0f else value - getWorldZ()
}

fun HumanActor.addCarryItemWithDefaults(
    track: Int, layer: Int, name: String, slot: String?, mass: Float, scale: Float,
    offset: geom.Vector2, pivot: geom.Vector2, angBias: Float
) {
    (this as? GrandpaActor)?.attachItem(track, layer, name, slot, mass, scale, offset, pivot, angBias, 0f)
}

/**
 * Queues the animation [name], played once (an extension, so a scene's own playAnimation wins:
 * SledRideActivity) (moved here from GrandpaActor2 by H13).
 */
fun WalkAnimations.playAnimation(name: String) {
    queueAnimation(name)
}

// ---- Pull-ups on the tree ----

/**
 * The village, whose tree and places the scene uses.
 */
fun VillageArena.getLandscape(): VillageArena = this

/**
 * Runs [block] once the tree's skeleton is loaded.
 */
fun SceneTree.onLoaded(block: () -> Unit) {
    getBodyActor().whenReady { block() }
}

/**
 * Hangs [actor] on the tree's slot [slot] (bone [bone]) at ([x], [y]).
 */
fun SceneTree.attachActorToSlot(actor: SpineActor, slot: String, bone: String, x: Float, y: Float) {
    getBodyActor().attachActor(actor, slot, bone, x, y)
}

fun SceneTree.hasAttachedActor(actor: SpineActor): Boolean = getBodyActor().hasAttachedActor(actor)

fun SceneTree.detachActor(actor: SpineActor) {
    getBodyActor().detachActor(actor)
}

/**
 * The tree's skeleton actor (its branches move with grandpa's pull-ups).
 */
fun SceneTree.getTreeSpine(): SpineActor = getBodyActor()

private val pendingActivities = java.util.WeakHashMap<WalkAnimations, String>()

/**
 * The activity the scene stands for (e.g. "activity_pullups").
 */
fun WalkAnimations.setPendingActivity(activity: String) {
    pendingActivities[this] = activity
}

fun WalkAnimations.getPendingActivity(): String? = pendingActivities[this]

/**
 * The spot of the target.
 */
var app.actions.ArenaTarget.nodeId: Int
    get() = getNodeId()
    set(value) {
        setNodeId(value)
    }

/**
 * The target's z offset from its spot.
 */
var app.actions.ArenaTarget.zOffset: Float
    get() = getZOffset()
    set(value) {
        setZOffset(value)
    }

// ---- Pig chase ----

/**
 * The zones along the village road.
 */
val VillageArena.zoneMap: app.map.RoadLayout
    get() = app.map.RoadLayout(levels)

/**
 * How fast grandpa runs.
 */
fun GrandpaActor.setSpeed(value: Float) {
    setMaxSpeed(value)
}

/**
 * The world x just out of view behind grandpa (opposite his facing).
 */
fun GrandpaActor.getOffscreenX(): Float = getOffViewportWorldX()

/**
 * Readies the pig for being run after: it shows up, driven by the scene.
 */
fun pig.PigActor.createTrack(): ScriptAction = app.tasks.CallbackTask {
    resetScript()
    isVisible = true
}

/**
 * Plays [name] on the actor's track 0 ([loop]: looping).
 */
fun SpineActor.playAnimation(name: String, loop: Boolean) {
    setAnimation(0, name, loop)
}

/**
 * The actor's place on the ground (x, z).
 */
var yo.lib.mp.gl.landscape.actor.LandscapeActor.worldPosition: geom.Vector2
    get() = geom.Vector2(worldX, worldZ)
    set(value) {
        worldX = value.x
        worldZ = value.y
    }

// ---- Sled pulling ----

/**
 * Stops what the actor does: his script is cancelled and he stands.
 */
fun app.actions.ArenaActor.stopActor() {
    script?.cancel()
    vx = 0f
}

/**
 * The actor, found in the arena, for the scene to wait on.
 */
fun app.actions.ArenaActor.locate(): app.actions.ArenaActor = this

/**
 * Queues [script] as the next step.
 */
fun WalkAnimations.queueScript(script: script.Script) {
    addScript(script)
}

/**
 * The actor's config (e.g. "sled"), null for his own.
 */
var yo.lib.mp.gl.landscape.actor.LandscapeActor.config: game.actor.ActorConfig?
    get() = (this as SpineActor).getOverrideConfig()
    set(value) {
        (this as SpineActor).setOverrideConfig(value)
    }

/**
 * Shows the prop in the skeleton's slot [slot] ("sled/0": the slot "sled" with attachment "0").
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.attachActorToSlot(slot: String) {
    val parts = slot.split('/')
    (this as SpineActor).spineObject.setAttachment(parts[0], parts.getOrElse(1) { parts[0] })
}

/**
 * The actor's bounds without props.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.defaultBounds(): rs.lib.mp.pixi.Rectangle =
    (this as SpineActor).getSkeletonBounds()

/**
 * The actor's bounds with the sled behind him: twice his width, toward his back.
 */
fun yo.lib.mp.gl.landscape.actor.LandscapeActor.extendedBounds(): rs.lib.mp.pixi.Rectangle {
    val b = defaultBounds()
    val back = if (direction == 1) 0f else -b.width
    return rs.lib.mp.pixi.Rectangle(b.x + back, b.y, b.width * 2f, b.height)
}

fun yo.lib.mp.gl.landscape.actor.LandscapeActor.getOffViewportWorldX(side: Int): Float =
    (this as app.actions.ArenaActor).getOffViewportWorldX(side)

val yo.lib.mp.gl.landscape.actor.LandscapeActor.directionSign: Float
    get() = (this as app.actions.ArenaActor).directionSign

/**
 * The player of the village's view: its viewport and scale.
 */
class ScenePlayer(private val arena: VillageArena) {
    val viewport: SceneViewport
        get() = SceneViewport(arena)
}

class SceneViewport(private val arena: VillageArena) {
    /**
     * The scale the view draws the actors at.
     */
    val scale: Float
        get() = arena.landscapeView.getVectorScale()
}

val VillageArena.player: ScenePlayer
    get() = ScenePlayer(this)

// ---- Grandma's knitting ----

private val knitBaskets = java.util.WeakHashMap<app.actions.Arena, interactions.KnitBasket>()

/**
 * Grandma's basket of yarn on the bench.
 */
val app.actions.Arena.knitBasket: interactions.KnitBasket
    get() = knitBaskets.getOrPut(this) { interactions.KnitBasket() }

private val heldItems = java.util.WeakHashMap<HumanActor, String>()

/**
 * The yarn grandma holds, null for none.
 */
var village.grandma.Grandma.heldItem: String?
    get() = heldItems[this]
    set(value) {
        if (value == null) heldItems.remove(this) else heldItems[this] = value
    }

/**
 * Grandma starts the knitting [interaction]: she holds its yarn.
 */
fun village.grandma.Grandma.startInteraction(interaction: interactions.KnitInteraction) {
    heldItem = interaction.requiredItem
}

/**
 * Grandma stops moving where she is.
 */
fun village.grandma.Grandma.stopActions() {
    vx = 0f
}

/**
 * Takes up the knitting [interaction] as the next step: with her yarn out, it goes on to its end.
 */
fun WalkAnimations.setInteractionTarget(interaction: interactions.KnitInteraction) {
    add(app.tasks.CallbackTask { interaction.complete() })
}

/**
 * Whether the scene was resumed (started with [flag], e.g. 1: in place).
 */
fun WalkAnimations.isSuspendedFlag(flag: Int): Boolean = hasFlag(flag)

/**
 * Queues the step [action].
 */
fun WalkAnimations.addActionWithCallback(action: ScriptAction) {
    add(action)
}

/**
 * The target's x.
 */
var app.actions.ArenaTarget.targetX: Float
    get() = getTargetX()
    set(value) {
        setTargetX(value)
    }

/**
 * The yarn basket of the human's arena.
 */
val HumanActor.knitBasket: interactions.KnitBasket
    get() = getArena().knitBasket
