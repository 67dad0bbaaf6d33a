/*
 * Builds fixed village tableaux in a VillageArena for named shots and seasons by placing its
 * shared actors, the camera, clouds, the tree, rooms and the basement. playShot waits for the
 * arena's loading task, then runShot picks one of four setup methods by shot id and calls the
 * caller's callback. Setups usually reset an actor's state, place it in world coordinates, then
 * freeze it on one animation frame or start a loop, and often tint it through its spine object's
 * color transform. setSeason attaches behaviour scripts to actors in callbacks that fire when each
 * actor's asynchronous load is done, then sets the sky parameters. The landscape, layer and camera
 * properties read the arena again on every access instead of caching it.
 */
package app.scene

import spine.actor.SpineActor
import app.actors.BirdActor
import app.actors.FarWalkAction
import butterfly.Butterfly
import camera.Camera
import village.VillageArena
import village.cat.Cat
import village.cat.IdleAction
import village.cat.CatWanderScript as WalkAction
import color.ColorUtils
import cow.GrazingActor as CowActor
import app.grazing.GrazeAction
import app.dog.RoofAction
import app.dog.SittingAction
import app.dog.WaitAction
import geom.Vector2
import geom.Vector3
import geom.Vector4
import village.grandma.GrandmaBenchScript
import village.grandma.attach
import grandpa.GoldenFishAction
import grandpa.GrandpaActor
import grandpa.GrandpaSki
import grandpa.GrandpaWorkoutScene
import grandpa.SkatingScene
import grandpa.setClothing
import layer.LandscapeLayer
import layout.LayoutProvider
import app.lightning.LighteningBox
import render.RenderFlags
import rs.core.task.DelayTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeTransform

class VillageSeasons(private val arena: VillageArena) {

    /**
     * The cast throws ClassCastException if the arena's landscape is not a VillageLandscape, so
     * every method that reads this property depends on that.
     */
    val landscape: VillageLandscape
        get() = arena.landscape as VillageLandscape

    /**
     * Reached through the landscape's sky info; its weather clouds and lightning box are used by
     * the setups and by clearScene.
     */
    private val landscapeLayer: LandscapeLayer
        get() {
            return landscape.getSkyInfo().layer()
        }

    /**
     * Container that placeBuildings fills, and that clearScene and setupAutumnStorm empty.
     */
    private val sceneLayer: LighteningBox
        get() {
            return landscapeLayer.lightning
        }

    private val camera: Camera
        get() {
            return landscape.view.camera()
        }

    val layout: LayoutProvider
        get() {
            return arena.layout()
        }

    /**
     * Passes the camera a null target and a NaN focus distance, removes every child of the
     * lightning box, and gives the clouds null active parts, where setupSummer gives a list and
     * setupSunset an empty one. RenderFlags, the rooms, the tree and the actors are not touched
     * here.
     */
    fun clearScene() {
        camera.setTarget(null)
        camera.setFocusDistance(Float.NaN)
        sceneLayer.removeChildren()
        var clouds = landscapeLayer.weather.clouds()
        clouds.parts().setActiveParts(null)
    }

    /**
     * The shot is built only after the arena's loading task reports it has finished, so the setup
     * runs against loaded arena state.
     */
    fun playShot(shotId: String, callback: () -> Unit) {
        val task = arena.createLoadingTask()
        task.setOnFinishCallbackFun { runShot(shotId, callback, it) }
        task.start()
    }

    /**
     * An id that matches none of the four names runs no setup, but the callback is still called.
     * The callback runs as soon as the setup returns. Actors set up inside loadAsyncInternal
     * callbacks may be placed later than that.
     */
    private fun runShot(shotId: String, callback: () -> Unit, it: TaskEvent) {
        val SUMMER = "village_summer"
        val SUNSET = "village_sunset"
        val NEW_YEAR = "village_new_year"
        val AUTUMN_STORM = "village_autumn_storm"
        when (shotId) {
            SUMMER -> setupSummer()
            SUNSET -> setupSunset()
            NEW_YEAR -> setupNewYear()
            AUTUMN_STORM -> setupAutumnStorm()
        }
        callback()
    }

    private fun setupNewYear() {
        val view = (arena.landscape as VillageLandscape).view
        // Fixed zoom and pan for this shot. The other shots each build their own transform with
        // different numbers.
        var t = LandscapeTransform()
        t.scale = 2.74f
        t.setPan(Vector2(164.48f, 650f))
        view.setTransform(t)

        // RenderFlags.enabled is a global flag, and clearScene does not set it back.
        RenderFlags.enabled = true
        landscape.context.effects.refresh()
        arena.visitorHolder().actor().setVisible(true)

        val context = landscape.context
        // Light level 0.25 and a tint colour are written to the shared landscape context, so later
        // shots keep them unless they set them again.
        context.weatherState.light.setValue(0.25)
        context.tint.setColor(0x8292a6)

        val camera = landscape.view.camera()
        // Focus x is 42% of the view width, and y is 90 units times pixelScale above the bottom
        // edge. For example, a 1000-high view with pixelScale 2 gives y = 820.
        camera.focus = Vector2(camera.viewWidth() * 0.42f, camera.viewHeight() - 90 * landscape.view.pixelScale())
        camera.focusSize = 60f
        // applyFocus is called before update, so the new focus and focus size are in place when
        // the camera recomputes.
        camera.applyFocus()
        camera.update()

        // The visitor actor is frozen: its spine playback and its play flag are turned off, it is
        // given direction 2, and its colour transform is tinted in place.
        val ufo = arena.visitorHolder().actor()
        ufo.spineObject().setPlaying(false)
        ufo.setDirection(2)
        ufo.setPlay(false)
        val spineObject = ufo.spineObject()
        val colorTransform = spineObject.requestColorTransform()
        ColorUtils.tint(colorTransform, 0x8085a3, 1f)
        spineObject.colorTransform = colorTransform


        ufo.setWorldX(-270f)
        ufo.setWorldY(75f)
        // The depth is taken from the arena's front line, offset by 120, so it moves with the
        // landscape info.
        ufo.setWorldZ(arena.landscapeInfo().frontLine().z() - 120)


        val tree = landscape.tree()
        tree.setStart(570f)
        tree.setEnd(710f)
        tree.scale = 1.5f

        val interior = landscape.interior()
        // All rooms are first forced hidden, then rooms 0, 2 and 3 are forced visible. This
        // assumes there are at least four rooms.
        interior.rooms().forEach {
            it.controller.forced = true
            it.controller.setForcedValue(false) // hide room
        }
        interior.rooms().get(0).controller.setForcedValue(true)
        interior.rooms().get(2).controller.setForcedValue(true)
        interior.rooms().get(3).controller.setForcedValue(true)

        // One base position is shared by the four actor initialisers below. Each offsets x or z
        // from it, so moving this point moves the whole group.
        val basePosition = Vector3(-40f, 10f, arena.landscapeInfo().frontLine().z() - 200f)
        // Each initialiser runs only when that actor's load finishes, in whatever order those
        // loads complete.
        arena.grandpa().loadAsyncInternal {
            initConfusedCat(basePosition, 0xb0b0b0, it)
        }
        arena.grandma().loadAsyncInternal {
            initWinterCat(basePosition, 0xb0b0b0, it)
        }
        arena.dog().loadAsyncInternal {
            initHowlingDog(basePosition, 0xa9a48f, it)
        }
        arena.cat().loadAsyncInternal {
            initScratchingDog(basePosition, 0xa9a48f, it)
        }


        val basement = landscape.basement()
        basement.setLength(500f)
        basement.setLevel(130f)
    }

    /**
     * Casts the actor to GrandpaActor, which throws if the loaded actor is another type. It sets
     * the animation entry and stops it, then sets trackTime to 124 / 30 ≈ 4.133, which holds frame
     * 124 at 30 frames per second.
     */
    private fun initConfusedCat(basePosition: Vector3, euColor: Int, actor: SpineActor) {
        actor.resetState()
        val spineObject = actor.spineObject()
        var man = actor as GrandpaActor
        man.applySkin("cloth/winter2")
        actor.setWorldX(basePosition.xyz()[0] - 50)
        actor.setWorldY(basePosition.xyz()[1])
        actor.setWorldZ(basePosition.xyz()[2])
        man.setDirection(2)
        // Hold the pose on a fixed frame of the animation
        val confusedEntry = spineObject.setAnimation(0, "patty_cake/confused", false)
        confusedEntry.stop()
        confusedEntry.trackTime = 124 / 30f
        var colorTransform = spineObject.requestColorTransform()
        ColorUtils.tint(colorTransform, euColor, 1f)
        spineObject.colorTransform = colorTransform
    }

    /**
     * Uses the same animation and frame as initConfusedCat, but through showFrame. The actor
     * stands 50 to the other side of the base x and takes the opposite direction value.
     */
    private fun initWinterCat(basePosition: Vector3, euColor: Int, actor: SpineActor) {
        actor.resetState()
        val spineObject = actor.spineObject()
        actor.applySkin("winter")
        actor.setWorldX(basePosition.xyz()[0] + 50)
        actor.setWorldY(basePosition.xyz()[1])
        actor.setWorldZ(basePosition.xyz()[2])
        actor.setDirection(1)
        actor.showFrame("patty_cake/confused", 124)
        val colorTransform = spineObject.requestColorTransform()
        ColorUtils.tint(colorTransform, euColor, 1f)
        spineObject.colorTransform = colorTransform
    }

    /**
     * Only x and z are set, so y stays where resetState leaves it. trackTime 56 / 30 ≈ 1.867 holds
     * frame 56.
     */
    private fun initHowlingDog(basePosition: Vector3, euColor: Int, actor: SpineActor) {
        actor.resetState()
        actor.setWorldX(basePosition.xyz()[0] + 150)
        actor.setWorldZ(basePosition.xyz()[2] + 50)
        actor.setVisible(true)
        actor.setDirection(1)
        val spineObject = actor.spineObject()
        val entry = spineObject.setAnimation(0, "sit/old/howls", false)
        entry.stop()
        entry.trackTime = 56 / 30f
        val colorTransform = spineObject.requestColorTransform()
        ColorUtils.tint(colorTransform, euColor, 1f)
        spineObject.colorTransform = colorTransform
    }

    /**
     * A trackTime of 0 holds the first frame. The actor is placed on the base x and 100 less in z.
     */
    private fun initScratchingDog(basePosition: Vector3, euColor: Int, actor: SpineActor) {
        actor.resetState()
        actor.setWorldX(basePosition.xyz()[0] - 0)
        actor.setWorldZ(basePosition.xyz()[2] - 100)
        actor.setDirection(2)
        val spineObject = actor.spineObject()
        val entry = spineObject.setAnimation(0, "lie/back/asking_scratch", false)
        entry.stop()
        entry.trackTime = 0 / 30f
        val colorTransform = spineObject.requestColorTransform()
        ColorUtils.tint(colorTransform, euColor, 1f)
        spineObject.colorTransform = colorTransform
    }

    private fun setupSummer() {
        val view = (arena.landscape as VillageLandscape).view
        var t = LandscapeTransform()
        t.scale = 1.8567141f
        t.setPan(Vector2(159.00175f, 721.3357f))
        view.setTransform(t)

        // Only cloud parts 0, 4 and 1 are placed, each with its own x, y and pseudoZ, and the list
        // passed to setActiveParts contains just these three.
        val parts = landscapeLayer.weather.clouds().parts()
        arrayListOf(
            parts.part(0).also {
                it.setX(-250f)
                it.setY(-600f)
                it.pseudoZ = 2000f
            },
            parts.part(4).also {
                it.setX(-320f)
                it.setY(-190f)
                it.pseudoZ = 3615f
            },
            parts.part(1).also {
                it.setX(0f)
                it.setY(-300f)
                it.pseudoZ = 2500f
            }
        ).let {
            parts.setActiveParts(it)
        }
        // A focus distance of 20 and a target at 35% of the view width and 70% of its height.
        // clearScene later passes NaN and null for these.
        camera.setFocusDistance(20f)

        camera.setTarget(Vector2(camera.viewWidth() * 0.35f, camera.viewHeight() * 0.7f))
        arena.extras().enable()

        arena.marker().moveTo(Vector2(50f, arena.landscapeInfo().houseLine().z() - 100f))

        (arena.grandpa()).also { actor ->
            actor.resetState()
            actor.setWorldX(-230f)
            actor.setWorldZ(arena.landscapeInfo().gardenLine().z() + 50f)
            actor.setDirection(2)
            actor.setClothing("cloth/naked_flowers")
            actor.showFrame("sunbathe/rotation", 0)
        }

        (arena.grandma()).let { actor ->
            actor.resetState()
            // Layout spot 34's second coordinate is used as world z. x adds the seating offset for
            // this actor and then subtracts 40.
            val container = layout.spot(34).position()
            actor.setWorldX(container.xy()[0] + arena.seating().offsetFor(actor) - 40f)
            actor.setWorldZ(container.xy()[1] + 65f)
            actor.setDirection(1)
            actor.showFrame("bench/knitting/default", 100)
        }

        (arena.dog()).let { actor ->
            actor.resetState()
            actor.setWorldX(-420f)
            actor.setWorldZ(arena.landscapeInfo().gardenLine().z() + 20f)
            actor.setDirection(2)
            actor.showFrame("pose_change/rest_to_sit", 0)
        }

        (arena.cat()).let { actor ->
            actor.resetState()
            // The cat's x is fixed at -85, and its z is exactly the house line, not offset from
            // it.
            val position = Vector2(-85f, arena.landscapeInfo().houseLine().z())
            actor.setWorldPositionXZ(position)
            actor.showFrame("scene/on_roof/fail_idle", 10)
        }

        (arena.cow()).let { actor ->
            actor.resetState()
            // The cow is raised to y 20 and held on frame 100 of the lift animation, matching the
            // ufo placed above it next.
            actor.setWorldX(280f)
            actor.setWorldY(20f)
            actor.setWorldZ(arena.landscapeInfo().meadowLine().z() + 0f)
            actor.setDirection(1)
            actor.showFrame("scene/abduction/lift", 100)
        }

        (arena.ufo()).let { actor ->
            actor.resetState()
            // The ufo takes the cow's x and reads the cow's current z, so the cow block must run
            // first. setStartY then records the -550 just set.
            actor.setWorldX(280f)
            actor.setWorldY(-550f)
            actor.setWorldZ(arena.cow().getWorldZ())
            actor.showFrame("abduction/up/default", 0)
            actor.setStartY(actor.getWorldY())
        }

        // Both insects are the BUTTERFLY kind and differ only by the skin, name and position
        // applied when their loads finish.
        val butterflyLayer = arena.butterflyLayer()
        Butterfly(butterflyLayer, Butterfly.Kind.BUTTERFLY).loadAsyncInternal { addButterfly(it) }
        Butterfly(butterflyLayer, Butterfly.Kind.BUTTERFLY).loadAsyncInternal { addKrapivnitsa(it) }
        val basement = landscape.basement()
        basement.setLength(500f)
        basement.setLevel(50f)
    }

    private fun addButterfly(actor: SpineActor) {
        // The actor is added to actorGroup before resetState and the placement calls that follow.
        arena.actorGroup.addChild(actor)
        actor.resetState()
        actor.setName("butterfly")

        actor.applySkin("kapustniza")
        actor.setWorldX(-140f)
        actor.setWorldY(-142f)
        actor.setWorldZ(arena.landscapeInfo().frontLine().z() - 450)
        actor.setDirection(2)
        actor.playAnimation("fly_loop")
    }

    private fun addKrapivnitsa(actor: SpineActor) {
        arena.actorGroup.addChild(actor)
        actor.resetState()
        actor.setName("krapivnitsa")
        actor.applySkin("krapivniza")
        actor.setWorldX(30f)
        actor.setWorldY(-155f)
        actor.setWorldZ(arena.landscapeInfo().frontLine().z() - 450)
        actor.setDirection(1)
        actor.playAnimation("fly_loop")
    }

    /**
     * Attaches behaviour scripts once each actor finishes loading, and sets no positions except
     * for the dog.
     */
    private fun setupSummerActors() {
        arena.grandpa().loadAsyncInternal { addGoldenFish(it) }
        arena.grandma().loadAsyncInternal { addTimedEvent(it) }
        arena.dog().loadAsyncInternal { addSittingAction(it) }
        arena.cow().loadAsyncInternal { addGrazeAction(it) }
    }

    /**
     * The loaded actor passed in is not used. Clothing and the golden fish action go to
     * arena.grandpa() directly.
     */
    private fun addGoldenFish(it: SpineActor) {
        arena.grandpa().setClothing("cloth/naked_flowers")
        var action = GoldenFishAction()
        action.setMode(1)
        action.setScenario("goldenFish")

        arena.grandpa().attach(action)

    }

    /**
     * The script is started from a second grandma load callback nested inside the first, so
     * playScript waits for that second callback.
     */
    private fun addTimedEvent(it: SpineActor) {
        var action = GrandmaBenchScript()
        action.setFlags(1)

        arena.grandma().loadAsyncInternal { playAction(action, it) }
    }

    private fun playAction(action: GrandmaBenchScript, it: SpineActor) {
        arena.grandma().playScript(action)
    }

    /**
     * Unlike the other attach helpers, this one also places the actor: 180 less in x and 10 less
     * in z than layout spot 18. There is no resetState first.
     */
    private fun addSittingAction(actor: SpineActor) {
        val lookAt = arena.layout().spot(18).position()
        actor.setWorldX(lookAt.xy()[0] - 180f)
        actor.setWorldZ(lookAt.xy()[1] - 10f)
        actor.setVisible(true)
        actor.setDirection(2)
        var action = SittingAction()
        arena.dog().attach(action)
    }

    private fun addGrazeAction(it: SpineActor) {
        // The cow is put into its standing state before the graze action, set to far_graze, is
        // attached.
        arena.cow().setStand()
        var action = GrazeAction()
        action.setGrazeMode("far_graze")
        arena.cow().attach(action)
    }

    private fun setupSunset() {
        val view = (arena.landscape as VillageLandscape).view
        var t = LandscapeTransform()
        t.scale = 1.8567141f
        t.setPan(Vector2(159.00175f, 721.3357f))
        view.setTransform(t)

        // An empty list of active cloud parts, where clearScene passes null.
        landscapeLayer.weather.clouds().parts().setActiveParts(ArrayList())
        camera.setTarget(Vector2(camera.viewWidth() * 0.85f, camera.viewHeight() * 0.95f))

        var point = layout.spot(18).position()
        // The swim point is 40 less in x and 100 less in the second coordinate than spot 18. It is
        // used as the grandpa's x and z.
        val swimPoint = Vector2(point.xy()[0] - 40f, point.xy()[1] - 100f)
        (arena.grandpa()).let { actor ->
            actor.resetState()
            actor.setWorldPositionXZ(swimPoint)
            var skeleton = actor.spineObject()
            skeleton.setAttachment("fish", "gold_fish")
            skeleton.setSlotColorTransform("fish", floatArrayOf(
                1f, 1f, 1f,
                -1f, 0f, 0f, 0f, 0f
            ))
            skeleton.setAttachment("glare", "fx_0003_glare_1")
            // The fish and glare slots get colour transforms built from the skeleton's transform
            // after applyLight, using the actor's distanceMeters and the "light" key.
            val slotTransform = ColorUtils.copy(skeleton.requestColorTransform())
            landscape.context.applyLight(slotTransform, actor.distanceMeters, "light")
            var newTransform = ColorUtils.multiply(slotTransform, Vector4(1f, 1f, 1f, 1f))
            val glareTransform = ColorUtils.multiply(newTransform, Vector4(1f, 1f, 1f, 1f))
            skeleton.setSlotColorTransform("fish", newTransform, true)
            skeleton.setSlotColorTransform("glare", glareTransform, true)


            actor.showFrame("fishing/summer/success", 155)
        }

        (arena.grandma()).let { actor ->
            actor.resetState()
            // This swimPoint hides the outer one only inside the grandma block. The cat block
            // below still uses the spot-18 point.
            val swimPoint = layout.spot(5).position()
            actor.setWorldX(swimPoint.xy()[0] - 180f)
            actor.setWorldZ(swimPoint.xy()[1])
            actor.applySkin("yoga")
            actor.setDirection(2)
            actor.playAnimation("yoga/sit/pose_2/fatality/start")
        }

        (arena.dog()).let { actor ->
            actor.resetState()
            // The dog copies the grandma's current position, so the grandma block must run first.
            // It then sits 180 further along x.
            val position = arena.grandma().getWorldPositionXZ()
            actor.setWorldX(position.xy()[0] + 180f)
            actor.setWorldZ(position.xy()[1])
            actor.setDirection(1)
            actor.showFrame("lie/on_paws/idle_5", 155)
        }

        (arena.cat()).let { actor ->
            actor.resetState()
            val position = Vector2(swimPoint.xy()[0] - 100f, swimPoint.xy()[1])
            actor.setWorldPositionXZ(position)
            actor.playAnimation(Cat.getSitFrames()[2])
        }

        (arena.bird()).let { actor ->
            actor.resetState()
            actor.setWalkRange(arena.landscapeInfo().houseLine().range())
            actor.setWorldX(-350f)
            actor.setDirection(2)
            actor.playAnimation("graze/walk/default")
            // The walk animation runs on the default track and an overlay animation on track 2, so
            // both play together.
            actor.playAnimation(2, BirdActor.overlayAnimations()[0])
        }

        (arena.cow()).let { actor ->
            actor.resetState()
            // The cow's walk range comes from the meadow line, and the bird's from the house line.
            actor.setWalkRange(arena.landscapeInfo().meadowLine().range())
            actor.setWorldX(400f)
            actor.setDirection(1)
            actor.playAnimation(CowActor.idleAnimations()[0])
        }

        val basement = landscape.basement()
        basement.setLength(500f)
        basement.setLevel(50f)

    }

    private fun setupWinterActors() {
        arena.grandpa().loadAsyncInternal { addRunThrough(it) }
        arena.grandma().loadAsyncInternal { setIdleState(it) }
        arena.dog().loadAsyncInternal { addWait(it) }
        arena.cat().loadAsyncInternal { addWalkAction(it) }
        arena.bird().loadAsyncInternal { addFarWalk(it) }

    }

    /**
     * Both setMode overloads are applied to the ski action, which is attached at once. The delay
     * task is started before that, and when it finishes addJump attaches a SkatingScene to the
     * grandpa.
     */
    private fun addRunThrough(it: SpineActor) {
        var action = GrandpaSki()
        action.setMode(1)
        action.setMode("run_through")
        val task = DelayTask(2700L)
        task.setOnFinishCallbackFun { addJump(it) }
        task.start()
        arena.grandpa().attach(action)
    }

    private fun addJump(it: TaskEvent) {
        var action = SkatingScene()
        action.setMode(1)
        action.setAction("jump")
        arena.grandpa().attach(action)
    }

    private fun setIdleState(it: SpineActor) {
        // nextInt(3) returns 0, 1 or 2, so the grandma's state changes at random each time.
        arena.grandma().setState(kotlin.random.Random.nextInt(3))
    }

    private fun addWait(it: SpineActor) {
        var action = WaitAction(0L)
        arena.dog().attach(action)

    }

    private fun addWalkAction(it: SpineActor) {
        arena.cat().attach(IdleAction())
    }

    private fun addFarWalk(it: SpineActor) {
        var action = FarWalkAction()
        action.setWalkMode("far_walk")
        arena.bird().attach(action)
    }

    /**
     * The ready argument is ignored. Two items made by the lightning box from ids 5 and 2 are
     * centred on the canvas midpoint plus 50 and 80 pixel-scaled units. For example, width 1000,
     * scale 2 and content width 200 give house1 x = 500 + 100 − 100 = 500.
     */
    private fun placeBuildings(ready: Boolean) {
        val house1 = sceneLayer.create(5)
        sceneLayer.addChild(house1)
        val scale = landscape.view.pixelScale()
        // This local name hides the landscape property for the rest of the method and refers to
        // the stage canvas.
        val landscape = landscape.view.getStage().canvas()
        house1.setX((landscape.getWidth() * 1 / 2 + 50 * scale - house1.content().width / 2))
        house1.setY(-200f * scale)
        val house2 = sceneLayer.create(2)
        sceneLayer.addChild(house2)
        house2.setX(landscape.getWidth() * 1 / 2 + 80 * scale - house2.content().width / 2)
        house2.setY(-120f * scale)
    }

    private fun setupAutumnActors() {
        arena.grandpa().loadAsyncInternal { addAutumnCatAction(it) }
        arena.cat().loadAsyncInternal { addAddDefault(it) }
        arena.dog().loadAsyncInternal { addRoofBehavior(it) }
    }

    private fun addRoofBehavior(it: SpineActor) {
        arena.dog().attach(RoofAction())
    }

    private fun addAddDefault(it: SpineActor) {
        arena.cat().attach(WalkAction())
    }

    private fun addAutumnCatAction(it: SpineActor) {
        // Passes null clothing before attaching the workout scene, which is set to mode 1 and the
        // "autumn" season.
        arena.grandpa().setClothing(null)
        var action = GrandpaWorkoutScene(1)
        action.setMode(1)
        action.setSeason("autumn")
        arena.grandpa().attach(action)
    }

    /**
     * An unknown track id attaches no scripts, but the sky parameters are still written. Only
     * "autumn" enables them, and rate, distance and opacity get the same values whatever the id.
     */
    fun setSeason(trackId: String) {
        when (trackId) {
            "winter" -> setupWinterActors()
            "summer" -> setupSummerActors()
            "autumn" -> setupAutumnActors()
        }
        var skyParams = landscape.getSkyInfo().layer().skyParams()
        skyParams.setEnabled(trackId == "autumn")
        skyParams.setRate(0.16f)
        skyParams.setDistance(250f)
        skyParams.setOpacity(0.5f)
    }

    fun setupAutumnStorm() {
        val view = landscape.view
        var t = LandscapeTransform()
        // Zoom 3.26, the largest of the four shots, with its own pan.
        t.scale = 3.26f
        t.setPan(Vector2(470f, 1229.2f))
        view.setTransform(t)

        (arena.grandpa()).let { actor ->
            actor.resetState()
            actor.setWorldX(-250f)
            // The grandpa and grandma stand 50 past the front line, while the dog stands exactly
            // on it.
            actor.setWorldZ(arena.landscapeInfo().frontLine().z() + 50f)
            actor.setClothing("cloth/holiday")
            actor.playAnimation("banner2")
        }

        (arena.grandma()).let { actor ->
            actor.resetState()
            actor.setWorldX(-180f)
            actor.setWorldZ(arena.landscapeInfo().frontLine().z() + 50f)
            actor.setDirection(1)
            actor.applySkin("russian")
            actor.playAnimation("banner/banner")
        }

        (arena.dog()).let { actor ->
            actor.resetState()
            actor.setWorldX(-50f)
            actor.setWorldZ(arena.landscapeInfo().frontLine().z())
            actor.setDirection(1)
            actor.showFrame("sit/old/howls", 76)
        }

        (arena.cow()).let { actor ->
            actor.resetState()
            actor.setWorldX(-500f)
            actor.setWorldY(-700f)
            actor.setWorldZ(arena.landscapeInfo().houseLine().z())
            actor.setRotation(2.0943952f)
            actor.setDirection(2)
            actor.spineObject().setAttachment("shadow", "")
            actor.showFrame(CowActor.idleAnimations()[0], 0)
        }

        arena.cloudLayer.cloud().setWorldX(-520f)
        val basement = landscape.basement()
        basement.setLength(500f)
        basement.setLevel(50f)

        // The lightning box is emptied before its load task finishes, and placeBuildings then gets
        // the completion Boolean and adds the two items.
        sceneLayer.removeChildren()
        Task.onComplete(sceneLayer.loadTask(), ::placeBuildings)
    }
}
