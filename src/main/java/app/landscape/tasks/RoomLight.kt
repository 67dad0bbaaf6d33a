/*
 * Decides whether a room light is on from the context's light brightness, a sleep schedule and a
 * random chance, and tells onChange when the decision changes. enable subscribes to context
 * changes, so each hour change goes through setTime into update; landscapeContext must be set
 * before that. update combines brightness below threshold, the schedule and chancePassed, then
 * lets forced and a manual value override the result. With a chance below 1, a render-thread timer
 * flips chancePassed after a random delay and reruns update, so the light toggles while it is
 * dark.
 */
package app.landscape.tasks

import context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.severe
import util.DelayedTask
import util.RenderThread
import util.TimeOfDay
import kotlin.random.Random

class RoomLight {
  lateinit var landscapeContext: LandscapeContext
  private val brightness: Float
    get() = landscapeContext.light.getBrightness()

  @JvmField
  var onChange = Signal()
  @JvmField
  var isOn: Boolean = false
  @JvmField
  var forced: Boolean = false
  private var time: Float = 0f
  @JvmField
  var timeSleep: Float = 0f
  @JvmField
  var timeWake: Float = 0f
  @JvmField
  var sleepDisabled: Boolean = false
  private var pendingTask: DelayedTask? = null

  // true if we must turn off by schedule
  private var scheduleOff: Boolean = false
  private var manualValue: Boolean = false
  private var manualOverride: Boolean = false
  private var active: Boolean = false
  private var forcedValue: Boolean = true
  private var threshold: Float = 0.5f
  /**
   * NaN until setChance, and NaN < 1 is false, so no transition timer runs before a chance is set.
   */
  private var chance: Float = Float.NaN
  private var chancePassed: Boolean = true
  private var duration: Long = -1
  private var transitionTime: Long = -1

  val renderTicker: RenderThread
    get() = landscapeContext.getStage().renderer.renderThread

  val isBelowThreshold: Boolean
    get() = brightness < threshold

  fun setForcedValue(value: Boolean) {
    forcedValue = value
  }

  fun setThreshold(value: Float) {
    threshold = value
  }

  fun setManualValue(value: Boolean) {
    manualOverride = true
    manualValue = value
    update()
  }

  fun setTime(value: Float) {
    if (time == value) return
    time = value
    update()
  }

  private fun needsTransition() = active && this.isBelowThreshold && !scheduleOff && chance < 1

  fun setChance(value: Float, duration: Long) {
    if (!(value >= 0f && value <= 1f)) {
      severe("chance is out of bounds, value=$value")
    }

    chance = value
    this.duration = duration
    val rnd = Random.nextFloat()
    // Chance 0.3 with a draw of 0.2 starts with chancePassed true; values outside 0..1 are logged
    // but still stored.
    chancePassed = rnd < chance
    updateTransitionTime()
    updateTask()
  }

  private fun updateTransitionTime() {
    var t = if (chancePassed) chance else (1 - chance)
    // The delay is random up to chance*duration while passed and up to (1-chance)*duration
    // otherwise: chance 0.3 and duration 60000 give up to 18000 ms on and up to 42000 ms off.
    transitionTime = (t * duration * Random.nextFloat()).toLong()
  }

  private fun scheduleTransition() {
    if (this.pendingTask != null) return
    pendingTask = renderTicker.getTimer().post(object : DelayedTask(transitionTime) {
      override fun run(isCancelled: Boolean) {
        pendingTask = null
        chancePassed = !chancePassed
        if (isCancelled || !active) return;
        updateTransitionTime()
        update()
      }
    })
  }

  private fun update() {
    if (time.isNaN() || time < 0 || time > 24) {
      severe("RoomLight.update(), time is out of range, value=$time")
    }
    if (timeSleep.isNaN() || timeSleep < 0 || timeSleep > 24) {
      severe("RoomLight.update(), timeSleep is out of range, value=$timeSleep")
    }
    if (timeWake.isNaN() || timeWake < 0 || timeWake > 24) {
      severe("RoomLight.update(), timeWake is out of range, value=$timeWake")
    }
    // Missing sleep or wake times count as scheduled off; with sleep 23 and wake 7, time 2 is off
    // unless sleepDisabled is set.
    scheduleOff =
      timeWake.isNaN() || timeSleep.isNaN() || !sleepDisabled && TimeOfDay.isBetween(time, timeSleep, timeWake)
    var isOnCopy = this.isBelowThreshold && !scheduleOff && chancePassed
    if (forced) isOnCopy = forcedValue
    // The manual value wins only while brightness is at most 0.7.
    if (manualOverride && brightness <= 0.7f) {
      isOnCopy = manualValue
      onChange.dispatch(null)
    }
    if (this.isOn != isOnCopy) {
      this.isOn = isOnCopy
      onChange.dispatch(null)
    }
    updateTask()
  }

  private fun updateTask() {
    val needTimer = needsTransition()
    // Nothing to do when a timer exists exactly when one is needed.
    if ((this.pendingTask != null) == needTimer) return
    if (needTimer) {
      scheduleTransition()
    } else {
      renderTicker.getTimer().cancel(checkNotNull(this.pendingTask))
    }
  }

  fun enable() {
    active = true
    landscapeContext.onChange.addCallback(::onLandscapeContextChange)
    update()
  }

  fun disable() {
    active = false
    landscapeContext.onChange.removeCallback(::onLandscapeContextChange)
  }

  fun onLandscapeContextChange(e: DeltaEvent) {
    val b = (e.delta as LandscapeContextDelta).momentDelta
    if (b == null || !b.timeChanged) return
    setTime(landscapeContext.moment.getHour())
  }

  companion object
}
