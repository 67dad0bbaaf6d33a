package app.village.moroz

import app.actions.ArenaActor
import app.math.FloatRange
import app.math.TimeScale
import village.VillageArena
import script.Script
import app.script.ScriptRun
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.EventListener
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent
import village.VillageLayers

abstract class HolidayActor(arena: VillageArena) : ArenaActor(arena) {
    val arena: VillageArena = arena

    init {
        isInteractive = true
    }

    /**
     * The depth band the actor rides on.
     */
    var layer: VillageLayers.Layer = VillageLayers.Layer.ROAD

    /**
     * The riding speed in world units a second.
     */
    var speed = 0f

    /**
     * Starts (true) or stops riding at [speed] in the actor's direction.
     */
    fun setRiding(value: Boolean) {
        vx = if (value) speed * directionSign else 0f
    }

    /**
     * Shows the model [name], a skin of the skeleton (e.g. "moroz" or "moroz_wheels").
     */
    fun setModel(name: String) {
        setSkinName(name)
    }

    override fun doPlayStateChange(isPlay: Boolean) {
        super.doPlayStateChange(isPlay)
        (script as? MorozSceneBase)?.doPlayChange(isPlay)
    }

    override fun doMotion(e: MotionEvent) {
        super.doMotion(e)
        if (e.isUp()) {
            (script as? MorozSceneBase)?.doActorTap(InteractionEvent("tap", e.x, e.y))
            e.consumed = true
        }
    }

    private fun scheduleScript(t: Long) {
        // A disposed actor schedules nothing, which ends the cycle.
        if (isDisposed) return
        val run = ScriptRun(t)
        run.attach(landscape.getRenderer().ticker)
        run.onFinishSignal.add(this.scriptListener)
        runScript(run)
    }

    protected abstract fun isAvailable(): Boolean

    private val scriptListener = object : EventListener<Script> {
        override fun onEvent(value: Script) {
            // A cancelled run does not lead to another choice.
            if (value.isCanceled) return
            chooseNextScript()
        }
    }

    private fun scheduleRandomDelay() {
        // Between 1 and 5 minutes, divided by the time speed; at speed 2 that is 30 to 150
        // seconds.
        var r = (Random.nextLong(delayRange) / TimeScale.getSpeed()).toLong()
        // Halved at reduced dust quality, then never below 10 seconds.
        if (!arena.dustLayer.isFullQuality) r = (r * 0.5f).toLong()
        scheduleScript(if (r < minDelay) minDelay else r)
    }

    /**
     * Starts the holiday script.
     */
    abstract fun playScript()

    /**
     * Plays the script now, or schedules the next attempt.
     */
    private fun chooseNextScript() {
        if (context.isBusy || !isAvailable()) {
            // Busy or unavailable: retry after a fixed 5 minutes that is not scaled by speed.
            scheduleScript(5 * 60_000L)
        } else {
            val r = Random.nextFloat()
            if (r < playChance) {
                load {
                    playScript()
                }
            } else {
                scheduleRandomDelay()
            }
        }
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCanceled) return
        scheduleRandomDelay()
    }

    val playChance: Float
        get() {
            // Premium always plays when a run ends; otherwise it plays half the time.
            return if (isPremium()) {
                1.0f
            } else {
                0.5f
            }
        }

    fun restartSchedule() {
        if (isDisposed) return
        scheduleRandomDelay()
    }

    companion object {
        val glowSuffixes: Array<String> = arrayOf("0", "glow")

        /**
         * delay to play holiday scripts
         */
        private val delayRange = LongRange(1 * 60_000L, 5 * 60_000L)

        /**
         * lower bound for a scheduled delay
         */
        private val minDelay: Long = 10 * 1_000L

        val spawnOffsetRange: FloatRange = FloatRange(-200f, 150f)

        fun config(): Config = Config

        object Config {
            /**
             * A random start offset from [spawnOffsetRange].
             */
            fun startOffset(): Float = spawnOffsetRange.random()
        }
    }
}
