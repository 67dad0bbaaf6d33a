package app.landscape.tasks

import yo.lib.mp.gl.landscape.core.Camera
import camera.CameraParams
import camera.Camera as FocusCamera
import context.LandscapeContext
import layer.LandscapeLayer
import projection.Projector
import rs.core.event.SimpleSignal
import sky.SkyColorStore
import sky.SkyInfo
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewManifest

/**
 * A view of a landscape: its picture, placed in the landscape by a [LandscapeTransform] state and
 * projected by a [Projector]. [onUpdate] tells that the placement changed.
 */
open class LandscapeController(private val owner: Landscape) : AbstractLandscapeTask("view") {
    val onUpdate = SimpleSignal()

    val viewPart = LandscapeViewPart()

    private var projector = Projector()
    private var state = LandscapeTransform()

    init {
        add(viewPart)
    }

    override val landscape: Landscape
        get() = owner

    /**
     * The picture's size, from the landscape's manifest.
     */
    fun getPixelWidth(): Int = owner.requireInfo().manifest.width

    fun getPixelHeight(): Int = owner.requireInfo().manifest.height

    /**
     * The viewport's width in pixels (-1 until the landscape is laid out).
     */
    val width: Float
        get() = owner.viewWidth.toFloat()

    /**
     * Made once, on first use after the landscape has its info and context.
     */
    val skyInfo: SkyInfo by lazy {
        SkyInfo(owner.requireInfo().manifest.horizonLevel).also { info ->
            val layer = LandscapeLayer(owner.context).also { info.setLayer(it) }
            // The sky's clouds and lightning are drawn behind the landscape's picture.
            owner.addChildAt(layer.lightning, 0)
            owner.addChildAt(layer.weather.clouds(), 0)
            layer.weather.clouds().start(owner)
        }
    }

    private val focusCamera by lazy { FocusCamera(this) }

    /**
     * The focus of the view's picture.
     */
    fun camera(): FocusCamera = focusCamera

    /**
     * Pixels of the picture per unit of its vector art, as [getVectorScale].
     */
    fun pixelScale(): Float = getVectorScale()

    /**
     * Places the picture, as [applyState].
     */
    fun setTransform(value: LandscapeTransform) {
        applyState(value)
    }

    fun getProjector(): Projector = projector

    /**
     * The projector between the world and the picture, as [getProjector] gives it.
     */
    val worldProjector: Projector
        get() = projector

    /**
     * The moment and weather the view shows: its context's model.
     */
    val model: yo.lib.mp.model.moment.MomentModel
        get() = owner.context.model

    /**
     * The eye the view looks through; its depth scale measures how far things stand.
     */
    val camera = Camera()

    /**
     * The context of the viewed landscape.
     */
    val context: LandscapeContext
        @JvmName("contextValue") get() = owner.context

    /**
     * Where the landscape's parts are added: the landscape's root part.
     */
    val rootPart: AbstractLandscapeTask
        get() = owner.rootPart

    private var zoom = 1f
    private var horizonNear = 0f
    private var horizonFar = 0f
    private var cameraParams: CameraParams? = null

    /**
     * The heights of the horizon band near and far, in meters.
     */
    fun setHorizonRange(near: Float, far: Float) {
        horizonNear = near
        horizonFar = far
    }

    fun getHorizonNear(): Float = horizonNear

    fun getHorizonFar(): Float = horizonFar

    /**
     * The projector draws this many pixels per meter.
     */
    fun setPixelsPerMeter(value: Float) {
        projector.scale = value
        onUpdate.dispatch()
    }

    /**
     * The zoom of the vector art; it is the view's vector scale.
     */
    fun setZoom(value: Float) {
        zoom = value
        onUpdate.dispatch()
    }

    override fun getVectorScale(): Float = zoom

    /**
     * The depth where the view's haze is full, the camera's depth scale.
     */
    fun setDepth(value: Float) {
        camera.depthScale = value
        onUpdate.dispatch()
    }

    /**
     * Puts the projector's vanishing point at the camera's center moved by its x offset, and its
     * horizon at the center's y.
     */
    fun setCamera(params: CameraParams) {
        cameraParams = params
        projector.vanishingX = params.getCenterX() + params.getOffsetX()
        projector.horizonY = params.getCenterY()
        onUpdate.dispatch()
    }

    fun getCameraParams(): CameraParams? = cameraParams

    fun setProjector(value: Projector) {
        projector = value
        onUpdate.dispatch()
    }

    /**
     * Whether depths given in projected units are turned into meters by the projector's scale.
     */
    open fun useProjectorScale(): Boolean = true

    /**
     * A copy of the placement of the picture.
     */
    fun getState(): LandscapeTransform = LandscapeTransform(state.scale, state.x, state.y)

    /**
     * Places the picture and tells [onUpdate].
     */
    fun applyState(value: LandscapeTransform) {
        state = LandscapeTransform(value.scale, value.x, value.y)
        val container = viewPart.getContainer()
        container.scale = value.scale
        container.x = value.x
        container.y = value.y
        onUpdate.dispatch()
    }

    private var shownView: LandscapeViewManifest? = null

    /**
     * The manifest's view shown: its default view until [showView].
     */
    val viewManifest: LandscapeViewManifest
        get() = shownView ?: owner.requireInfo().defaultView.manifest

    /**
     * Shows the manifest's view of [orientation]: the picture moves so that its pivot stands where
     * the shown view's pivot stood; the landscape's onViewChange tells of it.
     */
    fun showView(orientation: String) {
        val old = viewManifest
        val view = owner.requireInfo().getViews().first { it.orientation == orientation }
        if (view === old) return
        shownView = view
        val dx = (old.pivotX - view.pivotX) * state.scale
        val dy = (old.pivotY - view.pivotY) * state.scale
        applyState(LandscapeTransform(state.scale, state.x + dx, state.y + dy))
        owner.onViewChange.dispatch()
    }

    /**
     * The colours of the sky over the view, from the zenith (0) to the horizon (255).
     */
    fun colorStore(): SkyColorStore = SkyColorStore(context.sky.currentColor())
}
