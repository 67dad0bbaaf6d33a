/*
 * Shows a country flag on a pole in the landscape and keeps it matched to the current location. A
 * texture load starts either as a preload bounded by a timeout or again when the location's
 * country changes, and a one-shot FlagLoadListener swaps the shown flag when that load succeeds.
 * Attaching shows a preloaded flag and subscribes to location changes, while detaching
 * unsubscribes and removes it. Context changes and each new flag recolour it through
 * updateFlagColor.
 */
package app.flag

import yo.core.location.LocationDelta
import app.landscape.AppdataTextureTask
import app.landscape.tasks.AbstractLandscapeTask
import platform.BuildFlags
import color.ColorUtils
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta as ContextDelta
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.mpLog
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Texture as MpTexture
import rs.lib.mp.pixi.TextureTask as TextureLoadTask
import widget.FlagView

class LocationFlag: AbstractLandscapeTask {
    var offsetY = 0f
    var flagSize = 40f
    private var borderWidth = 2.5f
    private var borderColor =  0xaaaaaa
    private var flagLoadTask: TextureLoadTask? = null
    private var tintAmount = 0.25f
    private val tmpColorMatrix = ColorUtils.createColorTransform()
    private var flagView: FlagView? = null
    private var countryCode: String? = null
    private var dropAnimation: FlagDropAnimation? = null
    constructor(name: String, z: Float): super(name) {
        setHeight(z)
    }

    override fun doCreatePreloadTask(): Task? {
        // isFlagEnabled() is true when the location info is missing or reports hasNoFlag, so in
        // that case nothing is preloaded.
        if (isFlagEnabled()) {
            return null
        }
        mpLog("doCreatePreloadTask(), this=" + this)
        countryCode = resolveCountryCode()
        val loadTask = createFlagLoadTask(countryCode!!)
        // The load is wrapped in a 500 ms optional timeout, but flagLoadTask keeps the inner task
        // so doAttach can read its texture.
        val d = TimeoutTask(500, loadTask)
        d.setOptional(true)
        flagLoadTask = loadTask
        return d
    }

    override fun doDispose() {
        mpLog("doDispose(), this=" + this)
        val t = flagLoadTask ?: return
        t.texture?.dispose()
        t.cancel()
        flagLoadTask = null
    }

    override fun doDetach() {
        mpLog("doDetach(), this=" + this)
        val std = getContext().getLocation()
        val location = std.onChange
        location.remove(locationListener)
        // The listener is removed before the flag, and removeFlag() throws when no view exists,
        // hence the null check.
        if (flagView == null) return
        removeFlag()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (flagView == null) return
        val d = delta
        if (d.all || d.air || d.light) {
            updateFlagColor()
        }
    }

    override fun doAttach() {
        mpLog("doAttach(), this=" + this)

        val t = flagLoadTask
        // A preload that has not succeeded shows nothing here; the FlagLoadListener shows the flag
        // later if its task succeeds while attached.
        if (t != null && t.isSuccess()) {
            val texture = t.texture!!
            showFlag(texture)
        }

        val std = getContext().getLocation()
        val location = std.onChange
        location.add(locationListener)
    }

    fun getScaledHeight(): Int {
        val d = getScale()
        // Height times scale, truncated: height 100 at scale 1.5 gives 150.
        return (getHeight()*d).toInt()
    }

    fun getFlagView(): FlagView? {
        return flagView
    }

    fun getScaledOffsetY(): Int {
        val d = getScale()
        return (offsetY*d).toInt()
    }

    private fun resolveCountryCode(): String {
        if (BuildFlags.isDebug || BuildFlags.isTest) {
            return "us"
        } else {
            // Debug and test builds always use "us", and otherwise a missing country code also
            // falls back to it.
            return getContext().getLocation().getInfo().getCountryCode() ?: "us"
        }
    }

    private fun showFlag(texture: MpTexture) {
        val parent = getContainer()
        val s = getScale()
        // The border is the pole: with height 150 and offset 0 it starts at y -150 and is 150
        // tall, so the flag placed at the same y hangs from its top.
        val border = ColorRect().apply {
            setY(getScaledOffsetY().toFloat() - getScaledHeight())
            setSize(borderWidth * s, getScaledHeight().toFloat() -getScaledOffsetY())
            setColor(borderColor)
        }
        parent.addChild(border)
        val h = (flagSize * s).toInt()
        // Width keeps the texture's aspect ratio at the scaled flag height: flagSize 40 at scale 2
        // gives h 80, so a 300x200 texture gets w 120.
        val w = ((texture.getWidth()* h).toFloat()/ texture.getHeight().toFloat()).toInt()
        val area = getContext().windSpeed
        val myFlag = FlagView(texture).apply {
            setY(getScaledOffsetY().toFloat() - getScaledHeight())
            setSize(w, h)
            setWindSpeed(area)
        }
        parent.addChild(myFlag)
        flagView = myFlag
        updateFlagColor()
        // The drop runs only when feature 5 is enabled and the context is live; otherwise the flag
        // stays where it was placed.
        if (getContext().options.features.isEnabled(5)) {
            if (getContext().isLive()) {
                dropAnimation = FlagDropAnimation(this).also { it.start() }
            }
        }
    }

    private fun startFlagLoad(code: String) {
        flagLoadTask?.cancel()
        val task = createFlagLoadTask(code)
        task.start()
        flagLoadTask = task
    }

    private fun createFlagLoadTask(code: String): TextureLoadTask {
        val path = "flag/256/$code.png"
        val t = AppdataTextureTask(getRenderer(), path, 7*24*60*60*1000L )// one week
        t.setPriority(4)
        // The task is tracked once it starts, and its finish listener is attached with once, so it
        // handles a single completion.
        t.onStartSignal.subscribe { getTaskTracker().track(t) }
        val flagLoadListener = FlagLoadListener(t, this, code)

        t.onFinishSignal.once(flagLoadListener)
        return t
    }

    private fun isFlagEnabled(): Boolean {
        return getContext().getLocation().findInfo()?.hasNoFlag() ?: true
    }

    private fun removeFlag() {
        // Callers must check flagView first. removeChildren also drops the border, and clearing
        // countryCode makes the next location change reload even the same country.
        val my = flagView ?: error("myFlag is null")
        val animation = dropAnimation
        if (animation != null) {
            animation.cancelIfRunning()
            dropAnimation = null
        }
        getContainer().removeChildren()
        flagView = null
        countryCode = null
    }

    private fun updateFlagColor() {
        val area = getContext().windSpeed
        val my = flagView ?: error("Required value was null.")
        val target = displayObject ?: error("Required value was null.")
        my.setWindSpeed(area)
        // The white tint is written into the object's transform first, then multiplied by the
        // context's transform for this distance, and only then applied.
        val colorTransform = target.requestColorTransform()
        ColorUtils.tint(colorTransform, 0xffffff, tintAmount)
        getContext().computeColorTransform(tmpColorMatrix, getDistance())
        ColorUtils.multiply(colorTransform, tmpColorMatrix, colorTransform)
        target.applyColorTransform()
    }

    private val locationListener = EventListener<Event> {
        val location = it.payload as LocationDelta
        val forcePreview = location.switched
        val forceView = location.infoChanged
        if (!forcePreview && !forceView) return@EventListener
        if (isFlagEnabled()) {
            if (flagView != null) {
                removeFlag()
            }
            return@EventListener
        }
        val current = resolveCountryCode()
        val previous = countryCode
        // No reload happens when the code equals the last loaded one; after removeFlag countryCode
        // is null, so a reload always follows.
        if (previous == current) return@EventListener
        startFlagLoad(current)
    }

    /**
     * Handles the finish of one load for one country code, reading the result from the task that
     * produced it rather than from flag.flagLoadTask.
     */
    class FlagLoadListener(
        private val task: AppdataTextureTask,
        private val flag: LocationFlag,
        private val country: String
    ) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            onFlagLoaded(value)
        }

        private fun onFlagLoaded(e: TaskEvent): Unit {
            val task = task
            if (!task.isSuccess()) {
                return
            }
            val texture = task.texture!!

            val shown = flag.getFlagView()?.texture
            // Release of the old texture is queued through the renderer's post rather than done at
            // once, and releaseTexture skips a texture that is already released.
            if (shown != null) flag.getRenderer().post { releaseTexture(shown) }

            if (flag.getFlagView() != null) {
                flag.removeFlag()
            }
            flag.countryCode = country
            if (flag.isAttached) {
                flag.showFlag(texture)
            }
            return
        }

        companion object {
            private fun releaseTexture(t: MpTexture) {
                if (t.isReleased()) {
                    return
                }
                t.release()
            }
        }
    }
}
