package app.landscape.tasks

import yo.lib.mp.gl.landscape.core.Camera
import context.LandscapeContext
import projection.Projector
import rs.core.event.SimpleSignal
import sky.SkyInfo
import yo.lib.mp.model.landscape.LandscapeTransform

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

    val skyInfo: SkyInfo
        get() = SkyInfo(owner.requireInfo().manifest.horizonLevel)

    fun getProjector(): Projector = projector

    /**
     * The eye the view looks through; its depth scale measures how far things stand.
     */
    val camera = Camera()

    /**
     * The context of the viewed landscape.
     */
    val context: LandscapeContext
        get() = owner.context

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
}
