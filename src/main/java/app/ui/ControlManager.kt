/*
 * ControlManager batches validation of PictureView controls and holds shared UI state for one
 * Stage. validateControl queues a control once and marks an Invalidator, which later runs
 * validateAllControls. That pass climbs from each queued control to its topmost PictureView
 * ancestor, validates the whole subtree, and removes every visited control from the queue. The
 * manager also owns the FocusManager, a tick signal, a property map and the colour scheme, and
 * replacing the scheme fires onChange. dispose clears the focus controls, disposes the invalidator
 * and drops the queue.
 */
package app.ui

import device.DeviceInfo
import logging.AppLogger
import rs.core.event.Signal
import rs.core.thread.Invalidator
import rs.lib.mp.pixi.DensityUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import platform.Platform

open class ControlManager(private val stage: Stage) {
    private var settings: ColorScheme? = null
    private var validateThread: Invalidator? = null
    private var pendingControls: ArrayList<PictureView>? = null
    private var tickEvent = Signal()
    private val focusManager = FocusManager(this)

    private var properties = HashMap<String, Any?>()

    /**
     * Walks up while the parent is a PictureView and returns the last one reached. For a button in
     * a panel whose parent is a plain container, it returns the panel.
     */
    private fun findRootControl(control: PictureView): PictureView {
        var control = control
        var parent: DisplayObjectContainer? = control
        while (parent != null) {
            parent = parent.parent
            if (parent !is PictureView) break
            control = parent
        }
        return control
    }

    private fun validateAllControls() {
        // The queue is detached before the loop, so validateControl calls made during validation
        // build a fresh list and invalidate again.
        val controls = pendingControls ?: return
        pendingControls = null
        var report = false
        if (controls.size == 0) return
        // Iteration budget of 200. From the 30th pass on, each pass logs a warning. At zero the
        // loop ends, and any controls still queued are dropped with this local list.
        var u = 200
        do {
            val g = controls[0]
            // Validate from the root control so the whole tree is handled in one pass
            if (g.getStage() != null)
                validateControlTree(controls, findRootControl(g))
            else
                controls.removeAt(0)
            if (controls.size == 0) break
            u--
            if (u <= 170) {
                report = true
                AppLogger.logError(IllegalStateException("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (200 - u)))
            }
        } while (u != 0)
        if (u == 0) {
            AppLogger.logError(IllegalStateException("Infinite loop, terminated"))
        }
        if (report) {
            rs.core.info("validateAllControls done")
        }
    }

    /**
     * A control is removed from the queue even when disposed or detached. Only attached controls
     * are validated. Recursion enters only PictureView children, so PictureViews below a
     * non-PictureView child are not visited here.
     */
    private fun validateControlTree(list: ArrayList<PictureView>, control: PictureView?) {
        val i = list.indexOf(control)
        if (i != -1) {
            list.removeAt(i)
        }
        if (control == null) {
            rs.core.severe("RsControl.validateControlTree(), control is null")
            return
        }
        if (control.isDisposed()) return
        if (control.parent != null) {
            control.validate()
        }

        val n = control.children.size
        for (f in 0 until n) {
            val ch: DisplayObject = control.children[f]
            if (ch !is PictureView) continue
            validateControlTree(list, ch)
        }
    }

    open fun dispose() {
        focusManager.clearControls()
        val vt = validateThread
        vt?.dispose()
        validateThread = null
        pendingControls?.clear()
        pendingControls = null
    }

    /**
     * Returns the device DPI.
     */
    val deviceDpi: Int get() = DeviceInfo.getDpi()

    /**
     * Returns the density scale factor for the current device DPI.
     */
    val densityScale: Float get() = DensityUtil.getScale(deviceDpi)

    fun getFocusManager(): FocusManager = focusManager

    fun getTickEvent(): Signal = tickEvent

    fun getProperties(): HashMap<String, Any?> = properties

    private val itemCache = ItemCache()

    /**
     * What the cached items are drawn for: the moment's time.
     */
    fun items(): ItemCache = itemCache

    class ItemCache {
        var time = 0L
            private set

        fun setTime(value: Long) {
            time = value
        }
    }

    /**
     * A null key gives NaN, an absent or null value gives 1.0f, and a non-Float value gives NaN.
     */
    fun getFloatProperty(s1: String?): Float {
        if (s1 == null) return Float.NaN
        val o1 = getProperty(s1) ?: return 1.0f
        if (o1 !is Float) {
            return Float.NaN
        }
        return o1
    }

    /**
     * Every failure returns -1, so a stored -1 cannot be told apart from a missing value.
     */
    open fun getIntProperty(s1: String?): Int {
        if (s1 == null) return -1
        val o1 = getProperty(s1) ?: return -1
        if (o1 !is Int) {
            return -1
        }
        return o1
    }

    fun getProperty(key: String): Any? = properties[key]

    fun getStage(): Stage = stage

    fun getSettings(): ColorScheme? = settings

    /**
     * Request validation of the given control. Adds it to the pending
     * list and schedules validation.
     */
    fun validateControl(control: PictureView) {
        var vt = validateThread
        if (vt == null) {
            // Created lazily on first request. Its name records the thread of that first caller.
            vt = Invalidator(::validateAllControls, "RsControl.validateAllControls(), thread=" + Platform.currentThreadName())
            validateThread = vt
        }
        var list = pendingControls
        if (list == null) {
            list = ArrayList()
            pendingControls = list
        }
        val index = list.indexOf(control)
        // A control already queued is not added again, and invalidate is not called again.
        if (index != -1) return
        list.add(control)
        vt.invalidate()
    }

    fun requireSettings(): ColorScheme {
        // Throws IllegalStateException until a non-null scheme has been set.
        return checkNotNull(settings)
    }

    /**
     * Dispatches the tick event.
     */
    open fun dispatchTick() {
        tickEvent.dispatch(null)
    }

    fun setProperties(p: HashMap<String, Any?>) {
        this.properties = p
    }

    fun setSettings(p: ColorScheme?) {
        this.settings = p
        // Fires on every call, even when the same scheme is passed again.
        onChange.dispatch(this)
    }

    /**
     * Fires when the colour scheme is replaced.
     */
    val onChange = Signal()
        @JvmName("onChangeValue") get

    fun getOnChange(): Signal = onChange
}
