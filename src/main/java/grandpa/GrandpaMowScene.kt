/*
 * Grandpa mows the lawn in summer or autumn. A speed-factor hook makes the looping mow animation
 * move him only in part of each cycle. Each idle think plans the next chunk: BeginLineAction
 * records the line start in lastPos, and MowAction records its own start in mowerPos and runs
 * until it has covered its distance. When he has drifted more than 125 units from the line start
 * he turns and starts a new line. After mowDone or 180 seconds he finishes, re-attaches the mower,
 * wanders and returns. setMowerVisible attaches or detaches the mower item on grandpa.
 */
package grandpa

import actions.ActionEvents
import app.actions.FinishAction
import anim.TrackOptions
import arrays.ArrayUtils
import behaviors.Pause
import behaviors.ScratchHead
import app.moves.WalkToSpot as TurnAround
import behaviors.Wander
import characters.setMesh
import geom.Vec2
import game.skate.WalkAnimations
import motion.Moment
import rs.core.MpLogger
import app.tasks.DelayAction
import tasks.PlaySceneTask
import tasks.SceneTask
import text.TextUtils
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowScene: GrandpaActor2("grandpa_mow"), ActionEvents.Listener<ActionEvents.Event> {
    private var mowDone: Boolean = false
    private var mowerShown = false
    private var mowerPos = Vec2(0f, 0f)
    private var lastPos = Vec2(0f, 0f)

    override fun isSeasonAllowed()  = getVillageState().isReady && (getSeason() == "summer" || getSeason() == "autumn")

    override fun onInitialize() {
        interaction = 1
        arenaActor.setSpeedFactor { name: String, f: Float -> mowSpeedFactor(name, f) }
        // k lies in [0.4, 0.6); p is the difference of normalized path points 0 and 2 scaled by k,
        // so k 0.5 halves it.
        val k = random.nextFloat() * 0.2f + 0.4f
        val p = (path.get(0).normalize() - path.get(2).normalize()) * k
        // When resumed he is placed at path point 2 plus p, and nothing else is queued.
        if (isSuspendedFlag(1)) {
            spawnAtOffset(2, p)
            interaction = 1
            return
        }
        // A one-in-five chance, never taken while MpLogger.rd is set, prepends the
        // forgot-something detour.
        val rare = random.nextInt(5) == 0 && !MpLogger.rd
        if (rare) {
            queueIdleActions()
        }
        addCommand(ShowMowerAction(true))
        walk()
        val k2 = TurnAround(2)
        k2.setTargetOffset(Vec2(p))
        addCommand(k2)
    }

    /**
     * Detour: walk, look around only if the state is ready and grandpa is visible, scratch head,
     * play the scene, face direction 1, pause, return, then wait 1000 ms.
     */
    private fun queueIdleActions() {
        walk()
        if (getGrandpaState().isReady && !grandpa.isHidden) {
            addCommand(GrandpaActor2.LookAround())
        }
        addCommand(ScratchHead())
        addCommand(PlaySceneTask("mini_scene/forgot_something"))
        addCommand(WalkAnimations.Face(1))
        addCommand(Pause())
        addCommand(createReturnAction())
        addCommand(DelayAction(1000L))
    }

    override fun onThinkIdle() {
        val isMownProcess = arenaActor.currentAnimations[0] in listOf("mow/mow")
        var is_end = mowDone
        // Hard limit of 180 seconds, the same limit MowAction checks on each update.
        if(!is_end && getElapsedSeconds() > 3 * 60f) {
            is_end = true
        }
        if(!is_end) {
            // mow
            val c = sqrt(1 - getGrandpaState().value)
            var mowSweat = random.nextFloat() < c && !MpLogger.rd
            if(isMownProcess) {
                val dx = actor!!.worldX - lastPos.coords[0]
                // dx is measured from the line start in lastPos; beyond 125 to the right he faces
                // 1, beyond 125 to the left he faces 2.
                val far = dx > 0 && kotlin.math.abs(dx) > 125
                val far2 = dx < 0 && kotlin.math.abs(dx) > 125
                if(far || far2) {
                    if(mowSweat) {
                        addCommand(PlaySceneTask("mow/mow_sweat"))
                    }
                    addCommand(WalkAnimations.Face(if(far) 1 else 2))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                    return
                }
                // Sweating splits the 150-unit stroke into two 75-unit strokes, so the distance
                // stays the same.
                if(mowSweat) {
                    addCommand(MowAction(75))
                    addCommand(PlaySceneTask("mow/mow_sweat"))
                    addCommand(MowAction(75))
                }
                else {
                    addCommand(MowAction(150))
                }
            }
            else {
                // Not yet in the mow loop: detach the mower item, play the start animation and
                // open a new line.
                addCommand(ShowMowerAction(false))
                addCommand(PlaySceneTask("mow/mow_start2"))
                addCommand(BeginLineAction())
                if(mowSweat) {
                    addCommand(MowAction(75))
                    addCommand(PlaySceneTask("mow/mow_sweat"))
                    addCommand(MowAction(75))
                }
                else {
                    addCommand(MowAction(150))
                }
            }
        }
        else {
            addCommand(PlaySceneTask("mow/mow_finish2"))
            addCommand(ShowMowerAction(true))
            addCommand(Wander(2))
            addCommand(Pause())
            addCommand(createReturnAction())
            addCommand(FinishAction())
        }
    }

    override fun onActivate() {
        super.onActivate()
        arena.skins.setMesh("grandpa", "mower", "animation", 1f)
    }

    override fun onEvent(event: ActionEvents.Event) {
    }

    override fun onDeactivate() {
        super.onDeactivate()
        // Detaching the mower here keeps the item from staying on grandpa after the scene ends.
        animationController.removeListener(this)
        setMowerVisible(false)
    }

    private fun mowSpeedFactor(name: String, f: Float): Float {
        val trackEntry = checkNotNull(skeleton.state.getCurrent(0))
        // Fraction of the current loop, e.g. trackTime 2.7 of duration 2 gives 0.35, a zero
        // factor; checkNotNull throws if track 0 is empty.
        val p = (trackEntry.trackTime / trackEntry.trackDuration) % 1
        when(name) {
            "mow/mow" -> {
                // He moves at factor 0.44 only between about 60% and 85% of each mow cycle and
                // stands still otherwise.
                if(0.59574467f <= p && p <= 0.85106385f) {
                    return 0.44000003f
                }
                else {
                    return 0f
                }
            }
            else -> return Float.NaN
        }
    }

    override fun getWalkAnimation(walkAnim: String, texture: Boolean): String? {
        // These mappings apply only when texture is true; otherwise null is returned.
        return when(walkAnim) {
            "mow/mow", "mow/mow_sweat" -> if(texture)"mow/rotation" else null
            "mini_scene/forgot_something" -> if(texture)"rotation/0" else null
            "mow/mow_finish2" -> if(texture)"rotation/0" else null
            "walk/0" -> if(texture)"mow/rotation" else null
            else -> super.getWalkAnimation(walkAnim, texture)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if(cur in listOf("mow/mow_finish2")) {
            return 0.1f
        }
        if(next in listOf("mow/mow_start2")) {
            return 0.0f
        }
        return super.getTransitionDuration(cur, next)
    }

    private fun setMowerVisible(b: Boolean) {
        mowerShown = b
        if(b) {
            val skin = "mower"
            // The grip offset (-30, 90) is rotated by -162 degrees to match the 162 passed to
            // attachItem.
            val p = Vec2(-30f, 90f).rotate(Math.toRadians(-162.0).toFloat())
            val emptyPoint = Vec2(0f)

            grandpa.attachItem(1, 1, skin, null, 0f, -1f, p, emptyPoint, 0f, 162f)
        }
        else {
            grandpa.detachItem("mower")
        }
    }

    inner class BeginLineAction() : SceneTask() {
        private val label = "beginLine"

        override fun onStart() {
            lastPos = getPosition()
            finish()
        }

        override fun describe() = label
    }

    /**
     * frames is a distance in world x units, not animation frames.
     */
    inner class MowAction(private val frames: Int): SceneTask() {
        private val label = "mows($frames)"

        override fun onStart() {
            mowerPos = getPosition()
            // Loops the mow animation on track 0 with no mix, plays one random mower sound now and
            // another on every type-3 track event.
            val te = timeline.setAnimation(0, TrackOptions("mow/mow", loop = true, mixDuration = 0f))
            sounds.playSound(ArrayUtils.randomElement(mowSoundNames) + ".ogg", volume = 1f)
            checkNotNull(te)
            val volume = 1f
            te.setListener { _, type, _, _ ->
                // event type 3 plays another random mower sound
                if(type == 3) {
                    sounds.playSound(ArrayUtils.randomElement(mowSoundNames) + ".ogg", volume = volume)
                }
            }
        }

        override fun onUpdate(dt: Float) {
            val vDirection = Moment.sign(getDirectionValue())
            val k = arenaActor.speedScale
            // With a zero speed scale the steering falls back to a max speed of 6.
            val walkSpeed = if(k > 0) speedController.getMaxSpeed() else 6f
            val v = Vec2(k * vDirection, 0f)
            speedController.steer(v, walkSpeed, dt)
            val dx = abs(actor!!.worldX - mowerPos.coords[0])
            // E.g. frames 75 starting at x 200 ends at x 275 or x 125, whichever side he reaches.
            if(mowDone || getElapsedSeconds() > 3 * 60f || dx >= frames) {
                finish()
            }
        }

        override fun describe() = label
    }

    inner class ShowMowerAction(private val shown: Boolean): SceneTask() {
        private val label = "showMower"

        override fun onStart() {
            setMowerVisible(shown)
            finish()
        }

        override fun describe() = label
    }

    companion object {
        private val mowSoundNames = TextUtils.numberedNames("mow_", 5, 1)
    }
}
