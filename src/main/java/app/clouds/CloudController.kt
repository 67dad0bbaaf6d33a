/*
 * Shows character clouds over a landscape once a cloud texture atlas has loaded. A random-delay
 * timer and the public requestTick/requestUpdate calls all pass through runWhenLoaded. On first
 * use it starts the atlas load; after that it runs the action only after a successful load.
 * Visibility follows the landscape context's clouds setting and activity is set by the owner, and
 * the timer runs only while both are true. dispose unhooks the listeners, then either cancels the
 * load or frees the loaded atlas.
 */
package app.clouds

import base.Range
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import random.RandomUtil
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlasLoadTask

class CloudController (private val cumulusBox: CumulusBox) {

    private var visible = false
    private var active = false
    private var loadTask: TextureAtlasLoadTask? = null
    private var onLoaded: base.Action? = null

    /**
     * Each start goes through startTimer, which first sets a fresh random delay, so the 1000 ms
     * here is never the delay used.
     */
    private val timer = timing.Timer(1000L)
    private val landscapeListener = object: rs.core.event.EventListener<rs.core.event.Event> {
        override fun onEvent(value: rs.core.event.Event) {
            // Only deltas flagged as full changes are handled, and the cast throws
            // ClassCastException for any other payload type.
            if ((value.payload as LandscapeContextDelta).all) {
                setVisible(cumulusBox.getLandscapeContext().areCloudsEnabled())
            }
        }
    }

    private val timerListener = object: rs.core.event.EventListener<timing.Timer> {
        override fun onEvent(value: timing.Timer) {
            this@CloudController.requestUpdate()
            // Re-arming after every tick makes each gap between updates a new random length.
            this@CloudController.startTimer()
        }
    }
    private fun getLandscape(): SceneParts = this.cumulusBox.getSceneParts()

    private val updateRunnable: base.Action = object : base.Action() {
        override fun run() {
            this@CloudController.getCumulusBox().getSceneParts().getCloudSpawner().showRandomCloud()
        }
    }
    private val tickRunnable: base.Action = object : base.Action() {
        override fun run() {
            if (isCloudyWeather() && getLandscape().isPlay()) {
                cumulusBox.getSceneParts().getCloudSpawner().scheduleCloudsStaggered()
            }
        }
    }

    private fun isCloudyWeather(): Boolean {
        val weatherState = this.cumulusBox.getLandscapeContext().weather.current.sky.clouds.value
        if (weatherState == "partlyCloudy" || weatherState == "fair" || weatherState == "mostlyCloudy") {
            return true
         }
        else{
            return false
        }
    }

    private val loadListener = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A task cancelled by dispose neither installs its atlas nor runs the pending action.
            val task = loadTask ?: throw IllegalStateException("Required value was null.")
            if (!task.isCancelled()) {
                cumulusBox.getSceneParts().getCloudSpawner().setAtlas(task.atlas)
                onLoaded?.run()
            }
        }
    }

    private fun loadClouds(d1: base.Action) {
        // A load starts at most once per controller, and the action stored here is the only one
        // run when it finishes.
        if (loadTask != null) {
            return
        }
        onLoaded = d1
        val renderer = this.cumulusBox.requireStage().renderer
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/amelie_clouds", 4)
        task.onFinishCallback = loadListener
        task.start()
        loadTask = task
    }

    private fun runWhenLoaded(j: base.Action) {
        val task = this.loadTask
        if (task != null) {
            // While loading or after a failed load the action is dropped, not queued; after a
            // successful load it runs at once.
            if (task.isRunning() || task.getError() != null) {
                return
            }
            j.run()
        } else {
            this.loadClouds(j)
        }
    }

    fun getCumulusBox(): CumulusBox = this.cumulusBox

    private fun startTimer() {
        // A random number of seconds from the 0 to 2400 range, converted to ms: 1.5 gives 1500 ms,
        // so gaps can reach 40 minutes.
        val timeoutMs = (RandomUtil.randomFloat(Range(0f, 2400f)) * 1000L.toFloat()).toLong()
        this.timer.setDelay(timeoutMs)
        this.timer.start()
    }

    private fun updateTimer() {
        val requiredState = (this.visible && this.active)
        // Returning when the timer is already in the wanted state keeps a running timer from
        // restarting with a new delay.
        if (this.timer.isRunning() == requiredState) {
            return
        }
        if (requiredState) {
            startTimer()
        } else {
            this.timer.stop()
        }
    }

    fun dispose() {
        timer.onTick.remove(timerListener)
        timer.stop()
        cumulusBox.getLandscapeContext().onChange.remove(landscapeListener)
        val task = this.loadTask
        if (task != null) {
            if (task.isRunning()) {
                task.cancel()
            } else if (task.isSuccess()) {
                val clouds = this.cumulusBox.getSceneParts().getCloudSpawner().getAtlas()
                if (clouds != null) {
                    clouds.dispose()
                }
                this.cumulusBox.getSceneParts().getCloudSpawner().setAtlas(null)
            }
        }
    }

    private fun setVisible(e: Boolean) {
        if (this.visible == e) return
        this.visible = e
        updateTimer()
    }

    fun setActive(f: Boolean) {
        if (this.active == f) return
        this.active = f
        updateTimer()
    }

    init {
        timer.onTick.add(timerListener)
        val landscape = this.cumulusBox.getLandscapeContext()
        landscape.onChange.add(landscapeListener)
        // active starts false, so this only records visibility and the timer waits for
        // setActive(true).
        setVisible(landscape.areCloudsEnabled())
    }

    fun requestTick() {
        runWhenLoaded(tickRunnable)
    }

    fun requestUpdate() {
        runWhenLoaded(updateRunnable)
    }

    companion object {

    }
}
