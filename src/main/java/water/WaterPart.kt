package water

import app.landscape.tasks.AbstractLandscapeTask
import context.LandscapeDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import wind.WindModel

/**
 * A landscape part showing water: its [WaterMesh] with the wave sheets made by [createSheet] and
 * tuned from the wind by [refreshSheet]. The water is frozen in its [Season], when it has no waves.
 */
abstract class WaterPart(path: String) : AbstractLandscapeTask(path) {
    enum class Season(val id: String) {
        WINTER("winter"),
        SPRING("spring"),
        SUMMER("summer"),
        AUTUMN("autumn")
    }

    private var mode = WaterMode.POND
    private val waterMesh = WaterMesh()
    private val wind = WindModel()
    private var season: Season? = null
    private var depthNear = 0f
    private var depthFar = 0f
    private var bottomY = Float.NaN
    private var sheetCreated = false

    /**
     * Whether a scan line sheet runs over the main one.
     */
    var hasScanLine = false

    /**
     * The water's picture.
     */
    val content: DisplayObject?
        get() = displayObject

    private val windListener: (Any?) -> Unit = { refreshWater() }

    fun setMode(value: WaterMode) {
        mode = value
    }

    fun getMode(): WaterMode = mode

    fun getWaterMesh(): WaterMesh = waterMesh

    fun getWind(): WindModel = wind

    /**
     * The season in which the water is frozen; null for water that never freezes.
     */
    fun setSeason(value: Season?) {
        season = value
        if (isAttached) refreshWater()
    }

    fun isFrozen(): Boolean {
        val s = season ?: return false
        return getContext().season == s.id
    }

    /**
     * The depths from the near to the far shore.
     */
    fun setDepthRange(near: Float, far: Float) {
        depthNear = near
        depthFar = far
    }

    fun getDepthNear(): Float = depthNear

    fun getDepthFar(): Float = depthFar

    /**
     * The y of the water's bottom edge in the picture; NaN when not set.
     */
    fun setBottomY(value: Float) {
        bottomY = value
    }

    fun getBottomY(): Float = bottomY

    /**
     * A sheet for the scan line, made like [sheet].
     */
    fun createScanLine(sheet: WaterSheet): WaterSheet = sheet.copy()

    /**
     * Makes the sheets and puts them on the mesh.
     */
    protected abstract fun createSheet()

    /**
     * Tunes the main sheet from the wind.
     */
    protected abstract fun refreshSheet()

    /**
     * Tunes another sheet (the scan line) from the wind.
     */
    protected abstract fun updateSheet(msheet: WaterSheet)

    private fun refreshWater() {
        if (!sheetCreated) return
        refreshSheet()
        waterMesh.getScanLineSheet()?.let { updateSheet(it) }
        // Frozen water shows no sheet.
        content?.setVisible(isEnabled() && !isFrozen())
    }

    private var ownContent: DisplayObjectContainer? = null

    override fun doAttach() {
        // Without a picture of its own in the view, the water makes its container there.
        if (displayObject == null) {
            val container = DisplayObjectContainer()
            container.name = name
            landscape.view.viewPart.getContainer().addChild(container)
            ownContent = container
            displayObject = container
        }
        wind.attach(getContext())
        wind.setPlay(isPlay)
        wind.onChange.add(windListener)
        if (!sheetCreated) {
            createSheet()
            sheetCreated = true
        }
        refreshWater()
    }

    override fun doDetach() {
        wind.onChange.remove(windListener)
        wind.detach()
        ownContent?.let {
            it.parent?.removeChild(it)
            if (displayObject === it) displayObject = null
        }
        ownContent = null
    }

    override fun doPlay(value: Boolean) {
        wind.setPlay(value)
    }

    override fun doTick() {
        if (isPlay && sheetCreated) waterMesh.update(getContext().renderer.ticker.time)
    }

    override fun onDelta(delta: LandscapeDelta) {
        if (delta.all || delta.seasonChanged || delta.wind) refreshWater()
    }

    override fun doDispose() {
        wind.dispose()
    }
}
