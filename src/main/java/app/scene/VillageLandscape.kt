/*
 * Builds the village scene on a VillageArena. doInit creates the landscape controller and fills it
 * with parts, most of them inside a season group and some straight in the arena or the
 * controller's root part. One wind model feeds the sound controller, and onPlayChanged switches
 * both together. onAttach sets the camera, populatePreload chains the UI atlas load after the
 * shared UI task, and doDispose frees wind, sound, helper and load task before the base class
 * does. The foreground follows the show_foreground custom flag, which is read again on every info
 * change.
 */
package app.scene

import ambient.AmbientLife
import app.actions.ArenaBase
import app.flag.LocationFlag
import app.landscape.tasks.LandscapeController
import app.village.house.HouseLandscape
import balloon.Balloons
import camera.CameraParams
import village.VillageArena
import math.Interval
import newyear.NewYearTree
import rs.core.json.JsonUtil
import rs.core.task.CompositeTask
import rs.core.task.DeferredTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import season.book.Birds
import season.book.Foreground
import season.book.GroundSprite
import season.book.SeasonGroup
import season.book.SeasonalSprite
import sound.SoundController
import water.WaterPart
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageLandscape : ArenaBase(VillageArena()) {
    val arena: VillageArena
        get() = getBaseArena() as VillageArena

    private lateinit var balloons: Balloons

    lateinit var foreground: Foreground

    val house: HouseLandscape
        get() = arena.getHouse()

    /**
     * Reads "show_foreground" from the landscape's custom JSON, visible by default.
     */
    fun isForegroundVisible(): Boolean {
        return JsonUtil.getBoolean(requireInfo().getCustomJson(), "show_foreground", true
        )
    }

    private lateinit var soundController: SoundController

    private lateinit var windModel: WindModel

    lateinit var newYearTree: NewYearTree

    lateinit var flag: LocationFlag

    val basement = Basement()

    private val helper = VillageLandscapeHelper(this)

    override fun doDispose() {
        // windModel and soundController are lateinit and set only in doInit, so disposing before
        // doInit throws UninitializedPropertyAccessException.
        windModel.dispose()
        soundController.dispose()
        helper.dispose()
        getLoadTask()?.dispose()
        // The base class is disposed last, after this class has released its own resources.
        super.doDispose()
    }

    override fun doInit() {
        helper.start()

        val lit = LandscapeController(this)
        lit.setHorizonRange(15f, 2f)
        lit.setPixelsPerMeter(2.0833333f)
        // This evaluates to 1.
        lit.setZoom(1 * 0.5f * 2)
        lit.setDepth(1200f)
        setController(lit)

        // Most of the parts below go into this group. The fence, the New Year tree, the well rocks
        // and the pond sprites are added to the arena instead, and the foreground and flag go to
        // the root part.
        val seasonalTask = SeasonGroup().apply {
            setFilter(null)
            setKey("season")
        }.also { lit.rootPart.add(it) }

        // Created before the parts because the sound controller at the end takes it as input. Its
        // play state is copied from isPlay at creation and later follows onPlayChanged.
        windModel = WindModel().apply {
            attach(this@VillageLandscape.context)
            setPlay(isPlay)
        }

        FarBackground().apply {
            setDistance(2000f)
        }.also { seasonalTask.add(it) }

        SeasonalSprite("firs", 800f).apply {
            setFarDistance(1200f)
        }.also { seasonalTask.add(it) }

        // The arena itself joins the group as one of its parts.
        arena.apply {
            setFarDistance(1200f)
        }.also { seasonalTask.add(it) }

        Balloons("balloons").apply {
            // 56 times 12 is 672, times the vector scale; a scale of 2 gives 1344.
            setFlightY(56f * 12 * lit.getVectorScale())
            setDistance(900f)
        }.also {
            seasonalTask.add(it)
            balloons = it
        }

        Birds(600f, "birds").apply {
            birdType = "crow"
            setAltitude(125f)
            setDistance(850f)
        }.also { seasonalTask.add(it) }

        PondWater().apply {
            setFarDistance(1200f)
            setSeason(WaterPart.Season.WINTER)
        }.also { seasonalTask.add(it) }

        GroundSprite("ground", 700f, 2000f).apply {
            flat = true
            setFarDistance(1200f)
        }.also { seasonalTask.add(it) }

        SeasonalSprite("road", 700f).apply {
            onlyInWinter = true
            setFarDistance(1200f)
        }.also { seasonalTask.add(it) }

        SeasonalSprite("ground_front", 700f).apply {
            onlyInWinter = true
            setFarDistance(1200f)
        }.also { seasonalTask.add(it) }

        SeasonalSprite("fence", fenceWidth).also { arena.add(it) }

        NewYearTree(1420f, "newyearTree", null).apply {
            setTreeX(580f)
            setTreeZ(680f)
            // 0.6 times 2 is 1.2.
            treeScale = 0.6f * 2
        }.also {
            arena.add(it)
            newYearTree = it
        }

        // This gives 850, ten below pondBottomY's 860.
        SeasonalSprite("well_rocks", pondBottomY - 10f).also { arena.add(it) }

        SeasonalSprite("pond_bottom", pondBottomY).apply {
            setUnderWater(true)
        }.also { arena.add(it) }

        SeasonalSprite("pond_top", pondTopY).also { arena.add(it) }

        Foreground("foreground").apply {
            setDensity(0.9f)
            setSpacing(30f)
            setMinDistance(200f)
            setMaxDistance(600f)
            texturePath = "landscape/foreground/burdocks2"
            setFarDistance(2000f)
            setFilter(null)
            // Sets the initial state from the custom JSON; onInfoChanged updates it later.
            setEnabled(isForegroundVisible())
        }.also {
            lit.rootPart.add(it)
            foreground = it
        }

        // The flag of the shown location's country on its pole by the house: the pole's foot stands
        // at 700, 720 of the picture, and the flag and pole are drawn into the flag's own container.
        LocationFlag("flag", 100f).apply {
            offsetY = 10f
            setDistance(700f)
            displayObject = DisplayObjectContainer().also { pole ->
                pole.name = "flag"
                // At a vector scale of 2, the pole container sits at 1400, 1440.
                pole.x = 700f * lit.getVectorScale()
                pole.y = 720f * lit.getVectorScale()
                // The pole container is added straight to the view part's container, outside the
                // season group.
                lit.viewPart.getContainer().addChild(pole)
            }
        }.also {
            lit.rootPart.add(it)
            flag = it
        }

        AmbientLife().apply {
            yRange = Interval(500f, 628f)
            zRange = Interval(1200f, 2000f)
        }.also {
            seasonalTask.add(it)
        }

        // Started last, once every part exists, using the wind model created above.
        soundController = SoundController(context, windModel).apply {
            setPlay(isPlay)
            start()
        }
    }

    override fun onPrepare() {
        arena.getTouchController().reset()
    }

    override fun onAttach() {
        with(getController()) {
            CameraParams().apply {
                // At a vector scale of 2 the offset is -260 and center Y is 95 times 8 times 2,
                // which is 1520; center X is half the controller width.
                setOffsetX(-130f * getController().getVectorScale())
                setCenterX(getController().width / 2f)
                setCenterY(95f * 8 * getController().getVectorScale())
                setNear(570f)
                setFar(800f)
            }.also {
                setCamera(it)
            }
        }
    }

    override fun populatePreload(parent: CompositeTask) {
        // Works only when a shared UI task exists. A deferred task wrapping it is added to parent,
        // and when it finishes successfully the ui atlas load under getPath() is added to the same
        // parent and registered. If it fails, no UI atlas is loaded.
        context.getSharedUiTask()?.also { sharedTask ->
            DeferredTask(sharedTask).also { task ->
                task.setOnFinishCallbackFun {
                    if (sharedTask.isSuccess()) {
                        TextureAtlasLoadTask(getRenderer(), getPath() + "/ui", 2).also { l ->
                            parent.add(l)
                            setUiAtlasTask(l)
                        }
                    }
                }
                parent.add(task)
            }
        }
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        // The delta is not read: the JSON flag is read again on every info change.
        foreground.setEnabled(isForegroundVisible())
    }

    override fun takeSnapshot(shotId: String, callback: () -> Unit) {
        // The callback runs only when the touch controller reports the shot as done.
        arena.getTouchController().playShot(shotId) {
            callback.invoke()
        }
    }

    override fun onTrackChanged(trackId: String) {
        arena.getTouchController().playTrack(trackId)
    }

    override fun onPlayChanged(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    companion object {
        fun getPondTopY() = pondTopY

        /**
         * The farthest depth of the village, as the landscape's controller is set up (H15).
         */
        fun getMaxZ(): Float = maxZ
        private val maxZ = 1200f
        private val fenceWidth = 1700f
        private val treeWidth = 580f
        private val pondTopY = 1205f
        private val pondBottomY = 860f
    }
}
