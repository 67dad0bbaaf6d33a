/*
 * Animates a display object's horizontal scale as if it swings on a hinge. A 33 ms timer moves
 * angle toward targetAngle at speed degrees per second. Each step rebuilds the target's custom
 * matrix with scaleX = -((angle - 90) / 90), so 0° gives 1, 90° gives 0 and 180° gives -1, a
 * mirror image. Mode 1 scales about the target's pivot placed at its recorded location. Mode 2
 * first shifts by the recorded pivot offset and shifts back afterwards. Any other mode leaves the
 * matrix as it is.
 */
package house.rooms

import geom.Point
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MatrixUtils as MatrixUtil
import timing.Timer

class SwayController(target: DisplayObject? = null) {
    companion object {
    }

    private var target: DisplayObject? = null
    private var angle = 0f
    private var targetAngle= 0f

    /**
     * location of the pivot (of the scale or rotation) on parent position
     */
    private lateinit var location: Point

    /**
     * angle per second
     */
    var speed = 540f
    private val pivotOffset = Point()
    private var minAngle: Float = 0f
    private var maxAngle: Float = 180f

    private var mode = 1

    /**
     * The transform mode, as [setMode].
     */
    var state: Int
        get() = mode
        set(value) = setMode(value)

    private val tickListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            onTick()
        }
    }

    private val ticker: Timer

    init {
        if (target != null) {
           attachTarget(target)
           updateTransform()
        }
        // The ticker is created stopped; only swingToMin or swingToMax start it.
        ticker = Timer(33)
        ticker.tickEvent.add(tickListener)
    }

    private fun attachTarget(newTarget: DisplayObject) {
        // Before the new target is taken, the old one gets its recorded position and pivot back.
        val oldTarget = target
        if (oldTarget != null) {
            if (oldTarget === newTarget) return
            oldTarget.setX(location.values[0])
            oldTarget.setY(location.values[1])
            DisplayUtil.setPivotX(oldTarget, pivotOffset.values[0])
            DisplayUtil.setPivotY(oldTarget, pivotOffset.values[1])
        }

        target = newTarget
        // Each newly attached target gets a fresh matrix, and its current position and pivot are
        // recorded as the base for the transforms.
        newTarget.customTransform = MatrixUtil.create()
        location = Point(
            newTarget.getX(),
            newTarget.getY())

        DisplayUtil.getPivot(newTarget, pivotOffset)
    }

    private fun updateTransform() {
        val target = target ?: return
        val customTransform0 = target.customTransform ?: throw IllegalStateException("Required value was null.")
        val customTransform = customTransform0
        if (mode == 1) {
            MatrixUtil.apply {
                identity(customTransform)
                translate(customTransform, 0f, 0f)
                // For example, angle 45 gives scaleX -((45 - 90) / 90) = 0.5.
                scale(customTransform, -((angle-90f)/90f), 1f)
                translate(customTransform, location.values[0] - target.getPivotX(), location.values[1] - target.getPivotY())
            }
        } else if (mode == 2) {
            MatrixUtil.apply {
                identity(customTransform)
                translate(customTransform, -pivotOffset.values[0], 0f)
                scale(customTransform, -((angle-90f)/90f), 1f)
                translate(
                    customTransform,
                    location.values[0] + pivotOffset.values[0] - target.getPivotX(),
                    location.values[1] - target.getPivotY()
                )
            }
        }
        target.customTransformUpdated()
    }

    private fun onTick() {
        val dt = ticker.getDelta()
        // dt is the timer's delta in milliseconds. At speed 540 and dt 33, one step is 17.82°, so
        // a swing from 0 to 180 takes about 10 ticks, near 333 ms.
        var s = speed * dt / 1000f
        if (targetAngle > angle) {
            angle += s
            // An overshoot is clamped to the target and stops the ticker, so the final frame lands
            // exactly on the limit.
            if (angle > targetAngle) {
                ticker.stop()
                angle = targetAngle
            }
        }
        else if ( targetAngle < angle) {
            angle -= s
            if (angle < targetAngle) {
                ticker.stop()
                angle = targetAngle
            }
        }
        else ticker.stop()
        updateTransform()
    }

    fun swingToMin() {
        // The call is ignored when the angle is already at or past the limit, so the timer does
        // not run for nothing.
        if (angle <= minAngle) return
        targetAngle = minAngle
        ticker.start()
    }

    fun getMaxAngle(): Float = maxAngle

    fun swingToMax() {
        if (angle >= maxAngle) return
        targetAngle = maxAngle
        ticker.start()
    }

    fun stop() {
        // Removes the tick listener for good; later swings start the timer, but the angle no
        // longer moves.
        ticker.tickEvent.remove(tickListener)
        ticker.stop()
    }

    fun setTarget(value: DisplayObject) {
        if (target === value) return
        attachTarget(value)
        updateTransform()
    }

    fun setMaxAngle(value: Float) {
        if (maxAngle == value) return
        maxAngle = value
        updateTransform()
    }

    fun setMode(value: Int) {
        if (mode == value) return
        mode = value
        updateTransform()
    }

    fun setPaused(b: Boolean) {
        ticker.setPaused(b)
    }
}
