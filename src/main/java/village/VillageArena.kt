/*
 * Runs the village scene: it builds the scene's layers, creates its animated characters and starts
 * their scripts, and routes actions, weather changes and pointer input to them. Layers and effects
 * are registered once in onPostLoad. Characters are created and started in onAttach, restarted in
 * onAppear after a long idle period, and torn down in onDetach. The character fields are lateinit
 * and assigned only by createActors, so onAttach must run before createLoadingTask or any code
 * that reads them. Build flags can throw the characters away or start them at runtime, and can
 * turn on a coordinate readout under the pointer.
 */
package village

import animal.AnimalLayer
import arena.AmbientSounds
import arena.ArenaScene
import asset.AssetHandle
import bench.BenchController
import village.bird.BirdSpawner
import village.bunny.BunnySpawner
import butterfly.ButterflyLayer
import butterfly.ButterflySpawner
import village.cat.Cat
import chicken.ChickenFlock
import cloud.CloudLayer
import context.LandscapeContextDelta
import cow.GrazingActor
import season.book.SeasonalSprite
import app.dog.DogActor
import dragon.DragonActor
import effect.EffectLayer
import flying.FlyingObjects
import garland.GarlandActor
import geom.Point2
import village.grandma.Grandma
import grandpa.GrandpaActor
import app.actors.BirdActor
import app.scene.ActorFactory
import app.scene.StumpDecor
import app.scene.VillageLandscape
import app.scene.VillageSeasons
import app.scene.WellDecor
import app.village.house.HouseLandscape
import kotlin.math.min
import layout.LayoutProvider
import loader.AsyncLoader
import app.village.moroz.GiftContainer
import app.village.moroz.GrandfatherFrost
import app.village.moroz.Santa
import pig.PigActor
import platform.BuildFlags
import platform.Platform
import rs.core.MpLogger
import rs.core.p
import rs.core.event.DeltaEvent
import rs.core.task.Task
import rs.core.task.TaskGroup
import rs.lib.mp.gl.actor.ActorUtils
import rs.lib.mp.gl.actor.GlContainer
import rs.lib.mp.pixi.ActorTrace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.HitRect
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.ui.InfoLabel
import smoke.SmokeEffects
import snow.SnowLayer
import sound.SoundController
import spine.actor.SpineActor
import time.TimeUtils
import village.tractor.Tractor
import ufo.CowActor
import witch.WitchActor
import witch.YagaActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageArena : ArenaScene() {
    /**
     * Must stay declared before soundController: its constructor reads layoutProvider, whose
     * getter calls this controller, so the controller has to be initialized first.
     */
    private val landscapeController: LandscapeController = LandscapeController(this)
    override val soundController: SoundController = SoundController(layoutProvider)

    val arenaController = ActorFactory(this)

    val actorGroup: ActorGroup = ActorGroup()

    val cloudLayer: CloudLayer = CloudLayer()

    private val weatherModel: StumpDecor = StumpDecor()

    val sceneEffects: WellDecor = WellDecor()

    val flyingObjects: FlyingObjects = FlyingObjects()
    /**
     * Holds every SpineActor made by createActors, so reset and dispose can loop over them;
     * chickenFlock is handled on its own because it is not in this list.
     */
    private val actors = ArrayList<SpineActor>()

    val actorSpawner: ActorSpawner = ActorSpawner(this)

    val asyncLoader: AsyncLoader = AsyncLoader()

    val butterflyLayer: ButterflyLayer = ButterflyLayer()

    val animalLayer: AnimalLayer = AnimalLayer()

    val effectLayer: EffectLayer = EffectLayer()

    val lightLayer: BirdSpawner = BirdSpawner()

    private val snowLayer: SnowLayer = SnowLayer()

    val smokeEffects: SmokeEffects = SmokeEffects()

    val flagLayer: BunnySpawner = BunnySpawner()

    val dustLayer: GiftContainer = GiftContainer()

    private val infoLabel = InfoLabel("info")

    val actionController = ActionController(this)

    /**
     * The promo shots and season tracks, reached through the touch controller as "shot/id" and
     * "track"; every track goes to [VillageSeasons.setSeason].
     */
    val seasons = VillageSeasons(this).also { s ->
        listOf("village_summer", "village_sunset", "village_new_year", "village_autumn_storm").forEach { id -> sceneRouter.add("shot/$id") { s.playShot(id, getTouchController().shotCallback) } }
        // checkNotNull throws IllegalStateException if the "track" route runs while the touch
        // controller has no current track.
        sceneRouter.add("track") { s.setSeason(checkNotNull(getTouchController().currentTrack)) }
    }

    val storyLayerController = StoryLayerController(this)

    lateinit var cat: Cat

    lateinit var chickenFlock: ChickenFlock

    lateinit var benchController: BenchController

    lateinit var grandpa: GrandpaActor

    lateinit var grandma: Grandma

    lateinit var cat2: Cat

    lateinit var dog: DogActor

    lateinit var cow: GrazingActor

    lateinit var horse: BirdActor

    lateinit var tractor: Tractor

    lateinit var ufo: CowActor

    lateinit var yaga: YagaActor

    lateinit var witch: WitchActor

    lateinit var dragon: DragonActor

    lateinit var santa: Santa

    lateinit var moroz: GrandfatherFrost

    lateinit var pig: PigActor

    lateinit var house: HouseLandscape

    /**
     * Prefixes the path with the scene folder, so asset("cow.png") loads "village/cow.png";
     * assetByPath loads the path unchanged.
     */
    fun asset(path: String): AssetHandle = audioManager.load("village/" + path)

    fun assetByPath(path: String): AssetHandle = audioManager.load(path)

    override fun createContainer(): DisplayObject = GlContainer().apply {
        name = "arena"
    }

    /**
     * Read through the controller on every access, so the value is never cached here.
     */
    override val layoutProvider: LayoutProvider
        get() = landscapeController.layoutProvider()

    /**
     * Throws ClassCastException if the attached landscape is not a VillageLandscape.
     */
    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    override fun onPostLoad() {
        name = "arena"
        audioManager.setEnabled(isEnabled)
        spineManager = RsSpineManager(arenaInfo)
        // These flag listeners are removed in onDispose; the same bound references are used so
        // that add and remove match.
        BuildFlags.ignoreActorsFlag().add(::onIgnoreActorsChange)
        BuildFlags.interactiveFlag().add(::onShowCoordinatesTooltipChange)
        interactive = true
        addSubsystem(actorGroup)
        addSubsystem(cloudLayer)
        // The house and the garland both use a width of 1220, so they span the same area.
        val houseLandscape = HouseLandscape(1220f).apply {
            setGroundY(362.75f)
            height = 595.85f
        }
        addSubsystem(houseLandscape)
        house = houseLandscape
        SeasonalSprite("house_ground_cover", 1220f).also {
            addSubsystem(it)
        }
        val garlandActor = GarlandActor("garland_mc").apply {
            width = 1220f
        }
        addSubsystem(garlandActor)
        addSubsystem(weatherModel)
        addSubsystem(sceneEffects)
        addSubsystem(flyingObjects)
        addSubsystem(asyncLoader)
        addSubsystem(butterflyLayer)
        addSubsystem(animalLayer)
        addSubsystem(effectLayer)
        addSubsystem(lightLayer)
        addSubsystem(snowLayer)
        addSubsystem(smokeEffects)
        addSubsystem(flagLayer)
        addSubsystem(dustLayer)
        // The extra subsystem is added only when the weather feature is on at load time; it is not
        // added or removed if the feature changes later.
        if (model.weatherFeature.isEnabled) {
            ArenaExtension().also {
                addSubsystem(it)
            }
        }
    }

    /**
     * When actors are turned off, they are disposed and rebuilt but not started, because
     * launchActors returns early while the flag is set. When actors are turned back on, the
     * existing actors are started. The work is deferred through runLater rather than done in the
     * flag callback.
     */
    fun onIgnoreActorsChange(ignoreActors: Boolean) {
        stage.threadController.runLater {
            if (ignoreActors) {
                disposeActors()
                createActors()
            } else {
                launchActors()
            }
        }
    }

    /**
     * The argument is ignored; updateInteractive reads the flag again when it runs.
     */
    fun onShowCoordinatesTooltipChange(enabled: Boolean) {
        stage.threadController.runLater { updateInteractive() }
    }

    override fun onAttach() {
        p("[${arenaInfo.id}] === VillageArena.doAfterAttach()")
        ActorUtils.attach(container)
        soundController.attachLandscape(villageLandscape)
        landscapeController.update()
        // Both listeners are removed in onDetach; if they were left attached, a detached scene
        // would keep reacting to context and weather changes.
        landscape.context.onChange.add(::onLandscapeContextChange)
        landscape.view.model.weather.onChange.add(::onWeatherChange)
        // The bench controller is built before createActors, and createActors runs before
        // launchActors, because launching calls methods on the lateinit actors.
        benchController = BenchController(landscapeView)
        createActors()
        launchActors()
        updateInteractive()
        if (MpLogger.rd) {
            debugInit()
        }
        p("[${arenaInfo.id}] === ~VillageArena.doAfterAttach()")
    }

    /**
     * Returns actors to the start of their scripts without rebuilding them; onAppear then starts
     * them again.
     */
    private fun resetActors() {
        chickenFlock.reset()
        for (actor in actors) {
            actor.resetScript()
        }
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        landscapeController.update()
    }

    override fun onPlayChanged(isPlay: Boolean) {
        audioManager.setEnabled(isPlay)
    }

    /**
     * Returns false when the scene is inactive or there is no action. "grandpa/wave" becomes owner
     * "grandpa" and action "wave"; "wave" keeps a null owner. A string with two slashes, such as
     * "a/b/c", splits into three parts and fails the check with IllegalStateException.
     */
    override fun canHandleAction(action: String?): Boolean {
        var action = action
        if (!isActive) return false
        if (action == null) return false
        // an action may carry its owner id as "owner/action"
        var ownerId: String? = null
        if (action.contains("/")) {
            val parts = action.split("/")
            check(parts.size == 2)
            ownerId = parts[0]
            action = parts[1]
        }
        return actionController.performAction(ownerId, action)
    }

    private fun debugInit() {
    }

    /**
     * Each actor is added to the container for display and to the actors list for reset and
     * disposal, then stored in its typed field. The two Cat instances are told apart only by the
     * name "cat2" on the second one.
     */
    private fun createActors() {
        chickenFlock = ChickenFlock(this)
        val grandpaActor = GrandpaActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        grandpa = grandpaActor
        val grandmaActor = Grandma(this).also {
            container.addChild(it)
            actors.add(it)
        }
        grandma = grandmaActor
        val dogActor = DogActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        dog = dogActor
        val catActor = Cat(this).also {
            container.addChild(it)
            actors.add(it)
        }
        cat = catActor
        val horseActor = BirdActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        horse = horseActor
        val cowActor = GrazingActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        cow = cowActor
        val pigActor = PigActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        pig = pigActor
        val tractorActor = Tractor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        tractor = tractorActor
        val ufoActor = CowActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        ufo = ufoActor
        val yagaActor = YagaActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        yaga = yagaActor
        val witchActor = WitchActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        witch = witchActor
        val dragonActor = DragonActor(this).also {
            container.addChild(it)
            actors.add(it)
        }
        dragon = dragonActor
        val santaActor = Santa(this).also {
            container.addChild(it)
            actors.add(it)
        }
        santa = santaActor
        val morozActor = GrandfatherFrost(this).also {
            container.addChild(it)
            actors.add(it)
        }
        moroz = morozActor
        val cat2Actor = Cat(this).also {
            it.name = "cat2"
            container.addChild(it)
            actors.add(it)
        }
        cat2 = cat2Actor
    }

    private fun launchActors() {
        p("VillageArena.launchActors()")
        // Nothing starts while actors are turned off or in demo and preview builds; the actors
        // still exist, so their fields stay usable.
        if (BuildFlags.ignoreActorsFlag().get() || BuildFlags.isDemo || BuildFlags.isPreview) return
        chickenFlock.start()
        grandpa.startIntro()
        grandma.tryTakeMilkBowl()
        dog.scheduleStartScript()
        cat.startSitting()
        cow.startGrazing()
        horse.startFlying()
        tractor.scheduleNextScript()
        ufo.startOrbit()
        yaga.playScript()
        witch.playScript()
        moroz.restartSchedule()
        santa.restartSchedule()
    }

    override fun onDispose() {
        p("[${arenaInfo.id}] === VillageArena.doDispose()")
        // A second dispose throws before any teardown, so listeners and the audio manager are
        // never released twice.
        if (isDisposed) {
            throw IllegalStateException("VillageArena is already disposed")
        }
        audioManager.dispose()
        BuildFlags.ignoreActorsFlag().remove(::onIgnoreActorsChange)
        BuildFlags.interactiveFlag().remove(::onShowCoordinatesTooltipChange)
        // The base teardown runs after the flag listeners are removed and before the scene router
        // is disposed.
        super.onDispose()
        sceneRouter.dispose()
        p("[${arenaInfo.id}] === ~VillageArena.doDispose()")
    }

    override fun onAppear() {
        p("VillageArena.doAppear()")
        // Runs only when a last-active time is set and more than IDLE_THRESHOLD_MS have passed.
        // For example, in a normal build a gap of 10 minutes is more than 300000 ms, so pending
        // group work is flushed and the actors are reset and started again. Shorter absences leave
        // the actors running as they were.
        if (!TimeUtils.isUnset(landscape.lastActiveTime) &&
            Platform.now() - landscape.lastActiveTime > IDLE_THRESHOLD_MS
        ) {
            if (actorGroup.isPending) {
                actorGroup.flushPending()
            }
            resetActors()
            launchActors()
        }
    }

    /**
     * The presence of the motion listener serves as the current state, so repeated calls with an
     * unchanged flag return early and never add the listener twice.
     */
    private fun updateInteractive() {
        val interactive: Boolean = BuildFlags.interactiveFlag().get()
        if (interactive == container.onMotion.has(::onContainerMotion)) return

        if (!interactive) {
            container.interactive = false
            container.onMotion.remove(::onContainerMotion)
            return
        }

        // The label itself is not interactive, so it cannot take pointer events away from the
        // container under it.
        infoLabel.apply {
            this.interactive = false
            setDuration(5000L)
            if (!isShowing()) {
                show()
            }
        }

        // The hit area covers the whole landscape in pixels, so motion anywhere on it reaches
        // onContainerMotion.
        container.hitRect = HitRect(0f, 0f, landscape.pixelWidth.toFloat(), landscape.pixelHeight.toFloat())
        container.interactive = true
        container.onMotion.add(::onContainerMotion)
    }

    /**
     * Only hover, or a touch that is moving, updates the readout ("&&" binds tighter than "||").
     * The pointer is converted twice: into the landscape parent's space to place the label, and
     * into container space and then unprojected to world coordinates for the text. For example, a
     * world point of (412.6, 87.2) shows as "413, 87". The label sits centered above the pointer,
     * and its timer restarts on each move. Every event is marked consumed, including those that do
     * not update the label.
     */
    fun onContainerMotion(e: RsMotionEvent) {
        if (e.isHover() || e.isTouch() && e.isMove()) {
            val labelPoint = Point2()
            val parent = landscape.requireParent()
            parent.globalToLocal(Point2(e.x, e.y), labelPoint)
            val localPoint = Point2()
            container.globalToLocal(Point2(e.x, e.y), localPoint)
            val worldPoint = landscapeView.worldProjector.unproject(localPoint)
            val label = infoLabel
            label.text = Platform.format(worldPoint.toArray()[0], "%.0f") + ", " +
                Platform.format(worldPoint.toArray()[1], "%.0f")
            if (label.parent == null) {
                parent.addChild(label)
            }
            // Validated before its size is read, so width and height reflect the new text when the
            // label is positioned.
            label.validate()
            label.x = labelPoint.toArray()[0] - label.width / 2f
            label.y = labelPoint.toArray()[1] - label.height
            label.restartTimer()
        }
        e.consumed = true
    }

    /**
     * Returns at once when the trace state already matches the request. To hide a trace, the actor
     * must already have one, or checkNotNull throws.
     */
    fun showActorTrace(actor: SpineActor, show: Boolean) {
        if ((actor.trace != null) == show) return
        if (show) {
            val trace = ActorTrace(landscape.getProjector(), container)
            // opaque green line
            val scale = 255f
            val red = min((0f * scale).toInt(), 255)
            val green = min((scale * 1f).toInt(), 255)
            // Red 0, green 255 and blue 0.2 × 255 = 51 combine to 0x00FF33.
            trace.color = min((scale * 0.2f).toInt(), 255) or ((red shl 16) or (green shl 8))
            trace.alpha = 1f
            trace.setLineWidth(2f)
            trace.name = actor.name + "_trace"
            container.addChild(trace)
            actor.trace = trace
            return
        }
        container.removeChild(checkNotNull(actor.trace))
        actor.trace = null
    }

    /**
     * Skips actors that are already disposed, because onDetach disposes the container's children
     * just before calling this. The list is cleared so that a later createActors starts empty.
     */
    private fun disposeActors() {
        p("VillageArena.disposeActors()")
        chickenFlock.dispose()
        for (actor in actors) {
            if (!actor.isDisposed) {
                actor.dispose()
            }
        }
        actors.clear()
    }

    /**
     * Throws if the event is null or its value is not a LandscapeContextDelta; only weather or
     * season changes refresh the chickens.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val event = e as DeltaEvent
        val delta = event.value as LandscapeContextDelta
        if (!delta.weatherChanged && !delta.seasonChanged) {
            return
        }
        chickenFlock.refresh()
    }

    override fun onDisappear() {
        p("VillageArena.doDisappear()")
    }

    /**
     * The readout listener is removed only if present, which mirrors the check in
     * updateInteractive. Event subscriptions made in onAttach are dropped here, so a later attach
     * can add them again.
     */
    override fun onDetach() {
        p("[${arenaInfo.id}] === VillageArena.doDetach()")
        infoLabel.removeFromParent()
        if (container.onMotion.has(::onContainerMotion)) {
            container.onMotion.remove(::onContainerMotion)
        }
        actorSpawner.stop()
        container.disposeChildren()
        disposeActors()
        landscape.context.onChange.remove(::onLandscapeContextChange)
        landscape.view.model.weather.onChange.remove(::onWeatherChange)
        ambientSounds.stopAll()
        ambientSounds.clear()
        p("[${arenaInfo.id}] === ~VillageArena.doDetach()")
    }

    /**
     * Rain sound is started only when it is not already playing, so repeated weather events do not
     * restart it; it stops as soon as rain ends.
     */
    private fun onWeatherChange() {
        if (landscapeView.model.weather.rain.state.isRaining()) {
            if (!ambientSounds.isPlaying("rain")) {
                ambientSounds.play(AmbientSounds.Request("rain", null), 8000)
            }
        } else {
            ambientSounds.stop("rain")
        }
    }

    /**
     * Combines loading from the async loader, most actors, the chicken flock and a butterfly
     * spawner into one group. The actors must already exist, so this runs after createActors. The
     * spawner is disposed in the callback passed to its load task.
     */
    fun createLoadingTask(): Task {
        val group = TaskGroup()
        group.addOrNot(asyncLoader.createTask())
        group.addOrNot(grandpa.async())
        group.addOrNot(grandma.async())
        group.addOrNot(chickenFlock.createTask())
        group.addOrNot(cat.async())
        group.addOrNot(dog.async())
        group.addOrNot(cow.async())
        group.addOrNot(horse.async())
        group.addOrNot(ufo.async())
        group.addOrNot(yaga.async())
        group.addOrNot(witch.async())
        group.addOrNot(tractor.async())
        val butterflySpawner = ButterflySpawner(butterflyLayer, ButterflySpawner.Kind.BUTTERFLY)
        group.addOrNot(
            butterflySpawner.createLoadTask {
                butterflySpawner.dispose()
            }
        )
        return group
    }

    companion object {
        var ignoreActors: Boolean = false
        /**
         * 5 seconds with debug logging on, otherwise 300000 ms (5 minutes); this is the idle time
         * onAppear compares against.
         */
        private val IDLE_THRESHOLD_MS = if (MpLogger.rd) 5000L else 300000L
    }

}
