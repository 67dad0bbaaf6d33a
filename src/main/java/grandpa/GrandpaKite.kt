/*
 * Flies a kite with one hand-held rope and two loose tail ropes next to the grandpa character, and
 * drives them with physics. onInitialize builds the four actors hidden. onThinkActive queues the
 * actions that show the kite and then an UnrollAction, which creates the rope physics and
 * lengthens the ropes from zero to full over five seconds. After 18 seconds, onThinkIdle queues a
 * RollUpAction that shortens the ropes back and removes the physics. The shared ropesCreated flag
 * decides, on each frame in onUpdate, whether wind and torque push the kite or the kite is pinned
 * to the "center_obj" anchor.
 */
package grandpa

import action.Action

import app.actions.FinishAction

import color.ColorTransformUtil

import locomotion.GaitScript
import script.StopScript
import locomotion.WalkScript

import math.MathUtil
import math.Vector2

import motion.directionToSign

import physics.PhysicsManager as PhysicsHost
import physics.addConvexShape
import physics.addJointBall
import physics.addRopeShape
import physics.applyTorque
import physics.physicsBody
import physics.removeShape
import app.landscape.tasks.physicsWorld
import app.landscape.tasks.renderer

import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask as SpriteTreeLoadTask
import rs.lib.mp.pixi.getTexture

import scripts.GrandpaScripts

import yo.lib.mp.gl.landscape.actor.LandscapeActor

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class GrandpaKite : GrandpaActor2("grandpa_kite") {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor

    /**
     * True between createRopes and removeRopes. It stops the physics from being built twice and
     * switches onUpdate between the flying kite and the held kite.
     */
    private var ropesCreated = false
    /**
     * Seconds since the current UnrollAction or RollUpAction started. Both actions share this
     * field and reset it in onStart.
     */
    private var rollProgress = 0f

    /**
     * Every actor made in onInitialize, so onDispose can dispose of each one and onUpdate can copy
     * the tint to each.
     */
    private val actors = ArrayList<LandscapeActor>()
    /**
     * Handles returned by addRopeShape for the three ropes. The ball joints to the kite are not
     * stored here, so updateJointLengths scales only the rope lengths.
     */
    private val joints = ArrayList<Long>()

    companion object {
        // Size of the kite's rotation while it is held. The sign comes from the facing direction.
        val tiltLimit = 0.6981317f
    }

    /**
     * Creates the physics shapes of the kite and the ropes and joins the ropes to the kite.
     */
    private fun createRopes() {
        if (ropesCreated) return
        ropesCreated = true
        val kiteTree = kiteActor.content as Convex
        val holderClothLength = 25f
        kiteActor.addConvexShape(3F, 0.5f, 1f, 0.3f, -1.2f, -holderClothLength)

        val leftHandAnchor = viewContext.getAnchor("object_l")
        // World position of the kite's lower vertex (vertices[2]), rotated with the kite. All
        // three ropes attach at this point.
        val kiteRectShapeA = kiteActor.worldPositionXY.add(kiteTree.vertices[2].rotate(kiteActor.rotation))
        val ropePath = ropeActor.content as Path

        // spread the rope points evenly between the hand and the kite
        for (i in 0 until 15) {
            // t runs from 0 to 1 across the 15 points, so point 0 sits on the hand and point 14
            // sits on the kite vertex.
            val t = i / 14f
            ropePath.points[i] = leftHandAnchor.add(kiteRectShapeA.sub(leftHandAnchor).mul(t))
        }
        ropeActor.isVisible = true
        // The length is measured after the points are laid out, so it equals the hand-to-kite
        // distance at creation.
        joints += ropeActor.addRopeShape(ropePath.length, 0.1f, Vector2(0f, 10f), 0f, true, true)

        kiteActor.addJointBall(ropeActor, 0, 14, kiteTree.vertices[2], Vector2(0f, 0f))

        val rope2 = (freeRopeActor1.content as Path).points
        // The tail starts collapsed, with every point on the kite vertex. Its rope shape is given
        // twice the main rope's length.
        rope2.fill(kiteRectShapeA)

        freeRopeActor1.isVisible = true
        joints += freeRopeActor1.addRopeShape(ropePath.length * 2f, 0.1f, Vector2(0f, 18f), 1.3f, true)

        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteTree.vertices[2], Vector2(0f))

        val rope3 = (freeRopeActor2.content as Path).points
        rope3.fill(kiteRectShapeA)

        freeRopeActor2.isVisible = true
        joints += freeRopeActor2.addRopeShape(ropePath.length * 2f, 0.1f, Vector2(0f, 12f), 1.3f, true)

        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteTree.vertices[2], Vector2(0f))
    }

    private fun removeRopes() {
        // Only the handle list is cleared here, and the shapes are removed below. The kite stays
        // visible so that RollUpAction can ease it back to the hand.
        joints.clear()

        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false
        ropesCreated = false
    }

    /**
     * The same factor goes to every handle in joints. RollUpAction and UnrollAction pass values
     * from 0 to 1.
     */
    private fun updateJointLengths(factor: Float) {
        val physics = PhysicsHost.engine.world
        for (joint in joints) {
            physics.setJointLengthFactor(joint, factor)
        }
    }

    override fun onThinkIdle() {
        // After 18 seconds the grandpa switches to the walk gait, rolls the kite up, stops and
        // finishes. The show-kite step is non-blocking. Before 18 seconds he keeps running.
        if (elapsedSeconds > 3f * 6f) {
            queueAnimation(GaitScript("walk"))
            queueAnimation(WalkScript(2))
            queueAnimation(RollUpAction())
            queueAnimation(StopScript())
            val finishAction = createShowKite()
            finishAction.setBlocking(false)
            queueAnimation(finishAction)
            queueAnimation(FinishAction())
        } else {
            queueAnimation(GaitScript("run"))
            queueAnimation(WalkScript(9))
            queueAnimation(WalkScript(3))
        }
    }

    override fun onInitialize() {
        super.onInitialize()

        // The rhombus is 44 wide and spans y = -33 to 60, so 93 tall. The side vertices sit 33
        // below the top, which gives the UV v of 33 / 93 ≈ 0.3548 below.
        val half = 11f
        val shape = arrayOf(
            Vector2(0f, -3 * half),
            Vector2(2 * half, 0f),
            Vector2(0f, 60f),
            Vector2(-(2 * half), 0f))

        val kiteTree = Convex()
        kiteTree.setColor(0xffffff)
        kiteTree.setVertices(shape)
        kiteTree.setUvs(arrayOf(
            Vector2(0.5f, 0f),
            Vector2(1f, 0.3548387f),
            Vector2(0.5f, 1f),
            Vector2(0f, 0.3548387f)))
        kiteActor = LandscapeActor(landscapeView, kiteTree)
        container.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.isVisible = false
        kiteActor.coordinateSpace = 1

        kiteActor.worldX = container.worldX
        // the kite starts above the stage
        kiteActor.worldY = -300f - kiteTree.vertices[2].values[1]
        kiteActor.worldZ = container.worldZ
        kiteActor.rotation = 0f

        val positionsData = ArrayList<Vector2>()

        // Points 20 apart, going upward from the grandpa. createRopes overwrites all 15 of them
        // before the rope is shown.
        for (i in 0..14) {
            positionsData.add(Vector2(container.worldX, container.worldY - 50f - i * 20f))
        }

        val rope = Path(activity.scene.renderer, activity.rootContainer)
        rope.setColor(0xffffff)
        rope.setLineWidth(1f)
        rope.setSegmentSize(4)
        rope.setPoints(positionsData.toTypedArray())
        ropeActor = LandscapeActor(landscapeView, rope)
        container.addChild(ropeActor)
        this.actors.add(ropeActor)
        ropeActor.isVisible = false
        ropeActor.coordinateSpace = 1

        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = container.worldZ

        val positionsData1 = ArrayList<Vector2>()
        // Eight points hang down from the kite's lower vertex, 36 apart (24 apart for the second
        // tail). createRopes later fills them all with the attach point.
        for (i in 0..7) {
            positionsData1.add(Vector2(kiteActor.worldX + kiteTree.vertices[2].values[0], kiteActor.worldY + kiteTree.vertices[2].values[1] + i * 36f))
        }

        val rope1 = Path(activity.scene.renderer, activity.rootContainer, true)
        rope1.setColor(0xffffff)
        rope1.setLineWidth(4f)
        rope1.setSegmentSize(4)
        rope1.setPoints(positionsData1.toTypedArray())
        freeRopeActor1 = LandscapeActor(landscapeView, rope1)
        container.addChild(freeRopeActor1)
        this.actors.add(freeRopeActor1)
        freeRopeActor1.isVisible = false
        freeRopeActor1.coordinateSpace = 1

        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = container.worldZ

        val positionsData2 = ArrayList<Vector2>()
        for (i in 0..7) {
            positionsData2.add(Vector2(kiteActor.worldX + kiteTree.vertices[2].values[0], kiteActor.worldY + kiteTree.vertices[2].values[1] + i * 24f))
        }

        val rope2 = Path(activity.scene.renderer, activity.rootContainer, true)
        rope2.setColor(0xffffff)
        rope2.setLineWidth(4f)
        rope2.setSegmentSize(4)
        rope2.setPoints(positionsData2.toTypedArray())
        freeRopeActor2 = LandscapeActor(landscapeView, rope2)
        container.addChild(freeRopeActor2)
        this.actors.add(freeRopeActor2)
        freeRopeActor2.isVisible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = container.worldZ

        // Textures are set only when loading finishes, so the shapes can be visible before they
        // have a texture.
        val atlas = SpriteTreeLoadTask(landscapeView.renderer, "${landscape.resourcePath}/kite", 4)
        atlas.onFinishSignal.add {
            val context = atlas.spriteTree
            kiteTree.setTexture(context.getTexture("rhomb_classic"))
            rope1.setTexture(context.getTexture("rope1"))
            rope2.setTexture(context.getTexture("rope2"))
        }
        atlas.start()
    }

    override fun onDispose() {
        super.onDispose()
        // Rope handles are dropped before the actors that own the shapes are disposed of.
        joints.clear()
        for (actor in actors) {
            actor.dispose()
        }
        actors.clear()
        landscape.releaseResources()
    }

    override fun onThinkActive() {
        // If idle is blocked, the grandpa only stands before the kite appears. Otherwise he stops,
        // prepares, shows the kite and waits. Both paths then pose and unroll.
        if (isIdleBlocked(1)) {
            stand(2)
            queueAnimation(ShowKiteAction())
        } else {
            queueAnimation(StopScript())
            queueAnimation(GrandpaScripts.Prepare())
            queueAnimation(ShowKiteAction())
            queueAnimation(GrandpaScripts.Wait())
        }
        queueAnimation(GrandpaScripts.Pose(1))
        queueAnimation(UnrollAction())
    }

    inner class ShowKiteAction : Action() {
        /**
         * Finishes inside onStart, so the action takes no frames.
         */
        override fun onStart() {
            kiteActor.isVisible = true
            finish()
        }

        override fun getActionName(): String {
            return "showKite"
        }
    }

    inner class RollUpAction : Action() {
        override fun getActionName(): String {
            return "rollUp"
        }
        override fun onStart() {
            // Reset so that the shortening starts from full length.
            rollProgress = 0f
            armature.setAnimation(0, "stand", true)
        }

        override fun onUpdate(dt: Float) {
            rollProgress += dt
            // The length factor falls from 1 to 0 over five seconds: at rollProgress 2.5 it is
            // 0.5, and at 5 the ropes are removed.
            updateJointLengths(1f - min(max(rollProgress / 5f, 0f), 1f))
            if (ropesCreated && rollProgress >= 5f) {
                removeRopes()
            }
            var done = false
            // Runs once the ropes are gone, including the frame in which they were removed. Each
            // step keeps exp(-4·dt) of the gap to "center_obj": at dt 0.016 that is about 0.938,
            // so roughly 6% of the gap closes per frame.
            if (!ropesCreated) {
                val handTarget = viewContext.getAnchor("center_obj")
                val tiltMax = tiltLimit * -directionToSign(subject.direction)
                kiteActor.worldX = handTarget.values[0] + (kiteActor.worldX - handTarget.values[0]) * exp(-dt * 4f)
                kiteActor.worldY = handTarget.values[1] + (kiteActor.worldY - handTarget.values[1]) * exp(-dt * 4f)
                // The rotation eases toward tiltMax with the same per-frame factor.
                kiteActor.rotation = MathUtil.lerp(tiltMax, kiteActor.rotation, exp(-dt * 4f))
                val a = abs(kiteActor.worldX - handTarget.values[0]) < 1f
                val b = a && abs(kiteActor.worldY - handTarget.values[1]) < 1f
                // Done when x and y are each within 1 unit of the anchor and the rotation is
                // within 1 of 0.
                val c = b && abs(kiteActor.rotation - 0f) < 1f
                done = c
            }

            waitUntil(dt) {
                done
            }
        }
    }

    inner class UnrollAction : Action() {
        override fun getActionName(): String {
            return "unroll"
        }

        override fun onStart() {
            rollProgress = 0f
            createRopes()
            // createRopes builds the ropes at their full measured length. Setting the factor to 0
            // right after makes them start at zero length.
            updateJointLengths(0f)
            armature.setAnimation(0, "stand", true)
        }

        override fun onUpdate(dt: Float) {
            rollProgress += dt
            // Clamped to [0, 1]: rollProgress 1 gives 0.2, and 5 or more gives 1.
            val lengthFactor = min(max(rollProgress / 5f, 0f), 1f)
            updateJointLengths(lengthFactor)
            val done = rollProgress >= 5f
            waitUntil(dt) {
                done
            }
        }
    }

    override fun onUpdate(elapsed: Long) {
        super.onUpdate(elapsed)

        if (ropesCreated) {

            // The wind speed is scaled by 50 and applied only horizontally.
            val airVelocityX = landscape.context.windSpeed
            val physics = PhysicsHost.engine.world
            physics.setWind(landscapeView.physicsWorld.handle, airVelocityX * 50f, 0f)

            val pointA = viewContext.getAnchor("object_l")
            // Body 0 of the main rope is moved to the hand anchor on every frame, so that end
            // follows the grandpa while the rest is simulated.
            physics.setBodyPosition(ropeActor.physicsBody[0], pointA.values[0], pointA.values[1])

            // reduce kite rotation to [-PI; PI)
            val kiteRotationReduced = kiteActor.rotation
            // Kotlin's % keeps the sign of the dividend, so a negative result is shifted up by
            // 2·PI on the next line.
            val a = (kiteRotationReduced + PI.toFloat()) % (2.0f * PI.toFloat())
            val rotation = if (a < 0.0f) a + (2.0f * PI.toFloat()) else a
            val rotation1 = rotation - PI.toFloat()

            // Zero at ±PI/2, positive nearer 0 and negative nearer ±PI.
            val rotation2 = (PI.toFloat() / 2f) - abs(rotation1)

            // torque turns the kite towards -PI/2 or PI/2
            val rotationDirection = rotation2 * sign(rotation1)

            // Worked values: rotation1 0.5 gives (1.571 − 0.5)·90 ≈ 96.4. rotation1 2.5 gives
            // (1.571 − 2.5)·90 ≈ −83.6. rotation1 exactly 0 gives sign 0 and no torque.
            kiteActor.applyTorque(rotationDirection * 90f)
        } else if (actionQueue.currentActionClass != RollUpAction::class) {
            // keep the kite at the "center_obj" anchor
            val handTarget = viewContext.getAnchor("center_obj")
            // Skipped while RollUpAction runs so its easing is not overwritten. Here the kite
            // jumps straight to the anchor, with the tilt sign taken from container.direction.
            kiteActor.worldX = handTarget.values[0]
            kiteActor.worldY = handTarget.values[1]
            kiteActor.worldZ = container.worldZ
            kiteActor.rotation = tiltLimit * -directionToSign(container.direction)
        }

        // Every actor copies the grandpa container's color transform on each frame, so the kite
        // and the ropes share its tint.
        for (a in actors) {
            ColorTransformUtil.copy(container.content.requestColorTransform(), a.content.requestColorTransform())
        }
    }
}
