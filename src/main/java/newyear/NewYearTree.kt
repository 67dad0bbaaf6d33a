package newyear

import app.landscape.tasks.AbstractLandscapeTask
import context.LandscapeContext
import context.LandscapeDelta
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The New Year tree: shown in winter only, standing at [setTreeX], [setTreeZ] in the world and
 * drawn [treeScale] times its size. [distance] is the depth its picture is made for; [container],
 * when given, is where its picture is placed.
 */
class NewYearTree(distance: Float, name: String, private val container: DisplayObjectContainer?) : AbstractLandscapeTask(name) {
    @JvmField
    var treeScale = 1f

    private var treeX = 0f
    private var treeZ = 0f

    init {
        baseScale = distance
    }

    fun setTreeX(value: Float) {
        treeX = value
    }

    fun getTreeX(): Float = treeX

    fun setTreeZ(value: Float) {
        treeZ = value
    }

    fun getTreeZ(): Float = treeZ

    /**
     * The tree's size, as [treeScale].
     */
    var scale: Float
        get() = treeScale
        set(value) {
            treeScale = value
        }

    private var start = Float.NaN
    private var end = Float.NaN

    /**
     * The left end of the ground the tree stands on; the tree stands in the middle of start and end.
     */
    fun setStart(value: Float) {
        start = value
        if (!end.isNaN()) treeX = (start + end) / 2f
    }

    /**
     * The right end of the ground the tree stands on.
     */
    fun setEnd(value: Float) {
        end = value
        if (!start.isNaN()) treeX = (start + end) / 2f
    }

    override fun doAttach() {
        val dob = displayObject ?: return
        if (container != null && dob.parent !== container) container.addChild(dob)
        update()
    }

    override fun onDelta(delta: LandscapeDelta) {
        if (delta.seasonChanged || delta.hasLightChange()) update()
    }

    private fun update() {
        val dob = displayObject ?: return
        val projector = landscape.view.getProjector()
        dob.x = projector.projectX(treeX, treeZ)
        dob.y = projector.projectY(0f, treeZ)
        dob.scale = treeScale * projector.depthFactor(treeZ)
        dob.setVisible(isEnabled() && getContext().season == LandscapeContext.WINTER)
        setColorTransformOf(dob, getWorldTransform())
    }
}
