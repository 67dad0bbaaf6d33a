/*
 * Wraps one atlas clip over a scene part and animates it on its own timer of about 15 ticks per
 * second, for roughly 32 seconds. Each tick measures the time since construction, cross-fades the
 * clip and the part image, scales to the image height, and applies a sine sway and bob. When the
 * closing fade ends, the sprite disposes itself. That stops its timer and clears the part's sprite
 * reference, so the spawner can use the part again.
 */
package app.clouds

import color.ColorUtils
import logging.AppLogger
import rs.lib.mp.pixi.MovieClip

class CloudSprite(private val cloud: ScenePart, private val clipSet: MovieClip) : rs.lib.mp.pixi.DisplayObjectContainer() {
    private val baseWidth: Float
    private val baseHeight: Float
    private val ticker = timing.Timer(1000L / 15L)
    private val clipColorTransform = ColorUtils.createColorTransform()
    private val fadeStartTime = 30000f // start fading out at 30 sec

    /**
     * Updates the sprite's sway and position.
     */
    private fun updatePosition() {
        if (this.isDisposed()) {
            return
        }
        // All fade and sway phases come from wall-clock time since init, not from tick counts, so
        // skipped ticks do not slow the animation.
        elapsedTime = base.Clock.currentTimeMillis() - startTime
        updateFade()
        val cloudWidth = baseWidth
        val cloudHeight = baseHeight
        // Scale is uniform, taken from the image height and signed by the flip flags, and it
        // replaces any scale set on the sprite from outside.
        val scaleX = if (this.flipX) -1f else 1f
        val scaleY = if (this.flipY) -1f else 1f
        val scale = cloud.image.height / cloudHeight
        this.setScaleX(scaleX * scale)
        this.setScaleY(scaleY * scale)
        this.setPivotX(cloudWidth / 2)
        this.setPivotY(cloudHeight / 2)
        val pivotX = cloudWidth / 2
        val pivotY = cloudHeight / 2
        // The amplitude is in degrees and is converted to radians; speed 100 gives 5, so the
        // sprite swings ±5 degrees over a 2π-second period.
        this.setRotation(
            ((swayAmplitude * Math.sin((elapsedTime /
                1000f).toDouble())).toFloat() * Math.PI / 180f).toFloat()
        )
        val newX = pivotX
        // A vertical bob of up to 2 units with a period of π seconds.
        val newY = pivotY + (2 * Math.sin(((elapsedTime * 2) / 1000f).toDouble())).toFloat()
        this.setX(newX)
        this.setY(newY)
    }

    override fun doDispose() {
        ticker.stop()
        ticker.onTick.remove(tickListener)
        // Clearing the reference lets the spawner pick this part again.
        cloud.setCloudSprite(null)
    }

    fun getClipSet(): MovieClip = clipSet

    /**
     * Cross-fades between the cloud image and the clip at the start and at the end of the sprite's life.
     */
    private fun updateFade() {
        if (elapsedTime < 2000) {
            clipSet.setVisible(true)
            val alpha = base.MathUtil.remap(elapsedTime.toFloat(), 0f, 2000f, 0f, 1f)
            this.clipSet.setAlpha(alpha)
            cloud.image.setAlpha(1 - alpha)
        } else if (elapsedTime > fadeStartTime) {
            if (elapsedTime - fadeStartTime < 2000f) {
                // At elapsed 31000 the remap gives 0.5, so the clip and the image are each half
                // visible.
                val alpha = base.MathUtil.remap(elapsedTime - fadeStartTime, 0f, 2000f, 0f, 1f)
                clipSet.setAlpha(1 - alpha)
                cloud.image.setAlpha(alpha)
            } else {
                cloud.image.setAlpha(1f)
                AppLogger.log("disposed", isDisposed())
                // The guard prevents a repeated dispose.
                if (!isDisposed()) this.dispose()
            }
        } else {
            clipSet.colorTransform = clipColorTransform
            cloud.image.setAlpha(0f)
        }
    }

    private var flipX = false
    fun setFlipX(value: Boolean) {
        flipX = value
    }

    private var flipY = false

    private var startTime: Long = 0
    private var elapsedTime: Long = -1
    private var swayAmplitude: Float
    private val tickListener: rs.core.event.EventListener<timing.Timer> = object : rs.core.event.EventListener<timing.Timer> {
        override fun onEvent(value: timing.Timer) {
            this@CloudSprite.updatePosition()
        }
    }


    init {
        ticker.onTick.add(tickListener)
        this.addChild(clipSet)
        // Dividing out the clip's own scale gives its unscaled size, which is the base for the
        // per-tick scale.
        baseWidth = clipSet.width / clipSet.getScaleX()
        baseHeight = clipSet.height / clipSet.getScaleY()
        val amplitude = cloud.getSpeed()
        // Speeds under 40, including negative ones, are raised to 40, so the sway amplitude is at
        // least 2 degrees.
        val safeAmplitude = if (amplitude < 40) 40f else amplitude
        swayAmplitude = safeAmplitude / 20f
        ticker.start()
        startTime = base.Clock.currentTimeMillis()
    }
}
