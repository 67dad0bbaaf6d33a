package script

import game.skate.WalkAnimations

/**
 * Brings the human to his place for the scene: the landmark [setTargetPoint] moved by
 * [setOffset] (x, z), walking there from where he is (out of his door when he is home), then
 * faces [setDirection].
 */
abstract class RotationTask : WalkAnimations.Task() {
    private var faceDirection = 0
    private var pointId = 0
    private var offset = geom.Vector2(0f, 0f)

    /**
     * The scene the task belongs to.
     */
    abstract fun owner(): Script

    fun setDirection(value: Int) {
        faceDirection = value
    }

    fun setTargetPoint(id: Int) {
        pointId = id
    }

    fun pointId(): Int = pointId

    fun setOffset(value: geom.Vector2) {
        offset = value
    }

    /**
     * The landmarks (spots) of the scene's arena.
     */
    fun landmarks(): Landmarks = Landmarks((owner().getArenaActor() as app.actions.ArenaActor).navigation)

    private val target: geom.Vector2
        get() = landmarks().get(pointId).position().add(offset)

    /**
     * The numbered landmarks (spots) of an arena.
     */
    class Landmarks(private val layout: layout.LayoutProvider) {
        fun get(id: Int): layout.LayoutNode = layout.getNode(id)
    }

    override fun onEnter() {
        if (owner.isHidden) {
            val door = owner.getDoorPoint().coords()
            owner.worldX = door[0]
            owner.worldZ = door[1]
            owner.setVisible(true)
        }
        owner.startWalk()
    }

    override fun onTick(seconds: Float) {
        stepToward(target, seconds)
    }

    override fun onExit() {
        owner.stopWalk()
        if (faceDirection != 0) owner.direction = faceDirection
    }
}
