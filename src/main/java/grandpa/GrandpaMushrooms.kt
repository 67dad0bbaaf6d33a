/*
 * Drives a grandpa character on a mushroom-picking walk. Each thinking tick either consumes a
 * pending pick action or picks a new heading and step length. The step is clipped against the home
 * area, the front and back spine lines, and the viewport edges, then queued as a continuous walk.
 * A hard impact passes control to an Impact subclass. BorderImpact searches weighted alternative
 * headings, while ViewportImpact walks off screen and respawns at a viewport side or, after the
 * time limit, returns home. doStart installs the mushroom animation set and either places the
 * character or queues the door-exit scripts, and doFinish clears them.
 */
package grandpa

import geom.Angles
import locale.AppFlags
import geom.MathUtil
import app.Directions as SpineSide
import figure.AnimSet
import figure.Param
import geom.Rect
import geom.Vec2
import geometry.LineMath
import human.DoorScript
import human.EnterHomeScript
import human.ExitHomeScript
import human.HomeAnims
import game.skate.HumanActor
import text.NumberedNames as NameList
import logging.AppLogger
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import script.GoScript
import script.StopScript
import random.RandomUtil
import walk.WalkParams
import yo.lib.mp.gl.landscape.core.LandscapeNest
import java.util.ArrayList
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaMushrooms() : GrandpaActor2("grandpa_mushrooms") {
    companion object {
        private val mushroomNames = NameList.numbered("mushroom_", 16, 0)
        /**
         * Drops the first generated name, so the uniform draw in pickMushroom never returns it;
         * rareMushroom comes only from its own 5% roll.
         */
        private val mushroomNamesTail = mushroomNames.copyOfRange(1, mushroomNames.size)

        private const val rareMushroom = "mushroom_0"

        /**
         * A found name in this list leads to a plain pluck or a throw-away; any other name gets a
         * fun, surprised or plain pluck instead.
         */
        private val edibleMushrooms = arrayOf(
            "mushroom_1",
            "mushroom_2",
            "mushroom_4",
            "mushroom_6",
            "mushroom_7",
            "mushroom_8",
            "mushroom_12",
            "mushroom_13",
            "mushroom_14",
        )
    }

    /**
     * Allowed only in summer or autumn, and never in bad weather.
     */
    override fun isSeasonAllowed(): Boolean =
        !environment.isBadWeather && (season == "summer" || season == "autumn")

    /**
     * Walk animations containing "home_" are excluded, so leaving or entering home is not treated
     * as plain walking.
     */
    override fun isWalkOrIdleAnim(baseAnim: String): Boolean =
        (baseAnim.startsWith("mushrooms/walk") && !baseAnim.contains("home_"))
                || baseAnim.startsWith("mushrooms/idle")

    /**
     * Raised with 50% chance on a walking tick and consumed by the next tick, so a pick is always
     * separated from the previous pick by at least one walking tick.
     */
    private var actionPending = false
    /**
     * Milliseconds, compared with elapsedTime in ViewportImpact; after three minutes, leaving the
     * viewport in direction 1 ends the walk at home.
     */
    private val timeLimit = 180000L
    private val halfWidth = 190f
    private val halfHeight = 135f
    /**
     * Built lazily from the spine layout at first use, so later layout changes do not move it.
     */
    private val homeArea by lazy {
        Rect(
            Vec2(minX, topZ),
            Vec2(maxX, bottomZ)
        )
    }

    private val bottomZ: Float
        get() = spine.layout.back.value

    private val maxX: Float
        get() = halfHeight - 50f

    private val topZ: Float
        get() = spine.layout.front.value

    private val minX: Float
        get() = halfWidth - 50f

    override fun updateThinking() {
        if (actionPending) {
            actionPending = false
            pickMushroom()
            return
        }
        // The pick for the next tick is rolled before this tick's step is planned.
        actionPending = Random.nextFloat() < 0.5f
        checkOutOfBounds()

        val nextAngle = chooseAngle()
        // Straight headings step 100 to 400 units, and diagonal headings take a shorter 50 to 75
        // units.
        var delta = if (Angles.isStraight(nextAngle)) {
            humanActor.angleDelta(nextAngle, 100f + Random.nextFloat() * 300f)
        } else {
            humanActor.angleDelta(nextAngle, 50f + Random.nextFloat() * 25f)
        }
        p("doThinking(), delta=$delta, pos=${humanActor.worldPositionXZ}, currentAngle=${(arena as? HumanActor)?.angleText()}, nextAngle=$nextAngle")

        // An impact replaces the planned step with its clipped delta; a hard impact runs its own
        // reaction and skips the normal step.
        val impact = findBestImpact(delta)
        if (impact != null) {
            val hard = impact.isHard
            p("impact=$impact, isHard=$hard")
            delta = impact.delta
            if (impact.hasImpact) {
                val len = sqrt(delta.x * delta.x + delta.y * delta.y)
                // An overlong clipped step is only reported through severe, and the walk still
                // proceeds with it.
                if (len > 500f) {
                    severe("impact delta length is too long")
                }
            }
            if (hard) {
                impact.trigger()
                return
            }
        }
        p("before stepgo")
        stepTo(grandpa.worldPositionXZ + delta)
        p("after stepgo")
    }

    override fun getDirectionalAnim(direction: Float, isR: Boolean): String {
        return if (grandpa.motionName == "walk") {
            // When isR is false the direction is mirrored, for example 90 becomes (360 - 90) % 360
            // = 270, before snapping to a walk direction.
            val angle01 = (360f + direction * (if (isR) 1f else -1f)) % 360f
            val walkDirection = Angles.directionOf(Angles.snapAngle(angle01))
            "mushrooms/walk/${walkDirection.animName}"
        } else {
            super.getDirectionalAnim(direction, isR)
        }
    }

    override fun getSpeed() = 2f

    override fun doFinish() {
        p("GrandpaMushrooms.doFinish()")
        // Clearing both sets hands animation choice back to the defaults when the activity ends.
        grandpa.animSet = null
        grandpa.homeAnims = null
    }

    override fun doStart() {
        p("GrandpaMushrooms.doStart()")
        val grandpaVisuals = grandpa
        val mush = AnimSet().apply {
            animPrefix = "mushrooms"
            walkParams = WalkParams().apply {
                speed = 0.55f
                stepFrames = 7
                turnFrames = 5
                // Step lengths scale with the arena, while the start and end offsets below scale
                // with grandpa.scale.
                stepLength = Param(arena.scale * 8f)
                sideStepLength = Param(arena.scale * 6.1f)
                // Only the diagonal kind gets offsets, keyed by front or back facing.
                startOffsets = mapOf(
                    Angles.Kind.DIAGONAL to mapOf(
                        Angles.Facing.FRONT to Param(Vec2(0.55f, 4.95f) * grandpa.scale),
                        Angles.Facing.BACK to Param(Vec2(11.13f, 3.5f) * grandpa.scale),
                    )
                )
                endOffsets = mapOf(
                    Angles.Kind.DIAGONAL to mapOf(
                        Angles.Facing.FRONT to Param(Vec2(3.57f, 3.0f) * grandpa.scale),
                        Angles.Facing.BACK to Param(Vec2(2.17f, 1.28f) * grandpa.scale),
                    )
                )
            }
            turnAnim = "mushrooms/rotation/180"
            options = AnimSet.Options().apply {
                allowIdle = false
                allowTurn = true
            }
        }
        grandpaVisuals.animSet = mush
        grandpa.homeAnims = HomeAnims("mushrooms/home_out", "mushrooms/home_in")
        grandpa.startMotion("walk")
        grandpa.direction = 2
        // When startup can resume from point 1, the character is placed 200 units before the front
        // line. Otherwise the scripts run in a fixed order: stop, open the door, exit home, close
        // the door.
        if (canStartFrom(1)) {
            startFrom(1)
            setStartPosition(Vec2(0f, spine.layout.front.value - 200f))
            MpLogger.rd
        } else {
            queueCommand(StopScript())
            queueCommand(DoorScript.Open())
            queueCommand(ExitHomeScript())
            queueCommand(DoorScript.Close())
        }
    }

    private fun pickMushroom() {
        // In 20% of picks the character first pauses 1 to 3 s or plays look_for, and 80% of those
        // end the tick there, so a pick proceeds with chance 0.8 + 0.2 × 0.2 = 0.84.
        if (Random.nextFloat() < 0.2f) {
            if (Random.nextFloat() < 0.8f) {
                pause((RandomUtil.range(1f, 3f) * 1000L).toLong())
            } else {
                stopMoving()
                startAnim("mushrooms/look_for")
            }
            if (Random.nextFloat() < 0.8f) {
                return
            }
        }
        // Of the picks that proceed, 70% find a mushroom, and of those 5% get the rare name.
        val found = Random.nextFloat() < 0.7f
        var mushroom: String? = null
        val anim: String
        if (found) {
            val picked = if (Random.nextFloat() < 0.05f) {
                rareMushroom
            } else {
                mushroomNamesTail[Random.nextInt(mushroomNamesTail.size)]
            }
            mushroom = picked
            anim = if (picked in edibleMushrooms) {
                // Edible names use weights 0.4 to 0.1 between pluck and throw_away; the rare name
                // gets pluck_fun 80% of the time; other names get pluck_surprise 40% of the time.
                RandomUtil.weighted(0.4f to "mushrooms/pluck", 0.1f to "mushrooms/throw_away")
            } else if (mushroom == rareMushroom && Random.nextFloat() < 0.8f) {
                "mushrooms/pluck_fun"
            } else if (Random.nextFloat() < 0.4f) {
                "mushrooms/pluck_surprise"
            } else {
                "mushrooms/pluck"
            }
        } else {
            // No find leads to a kick or it_seemed at equal weights.
            anim = RandomUtil.weighted(0.5f to randomKickAnim(), 0.5f to "mushrooms/it_seemed")
        }
        stopMoving()
        if (found) {
            checkNotNull(mushroom)
            // The attachment is set by a queued callback before the animation, and the second
            // callback replaces it with an empty name after it, so the mushroom shows only while
            // the pluck plays.
            queueCallback {
                grandpa.skeleton.setAttachment("mushroom", mushroom)
            }
            playAnim(anim)
            queueCallback {
                grandpa.skeleton.setAttachment("mushroom", "")
            }
            return
        }
        playAnim(anim)
    }

    private fun runStartSequence() {
        // Walks to the world origin, stops and enters home; runScripts starts the queued sequence.
        val go = GoScript(2, Vec2(0f, 0f))
        go.mode = 1
        queueCommand(go)
        queueCommand(StopScript())
        queueCommand(EnterHomeScript())
        runScripts()
    }

    private fun stepTo(target: Vec2) {
        p("addStepGo(), dst=$target")
        val go = GoScript(target)
        // Continuous and interruptible, so the next thinking tick can replace this step.
        go.isContinuous = true
        go.isInterruptible = true
        queueCommand(go)
    }

    /**
     * Treats each Rect as a segment from start to end. It lengthens the move by 50 and tests it
     * against the home area and two 100-unit lines at topZ and bottomZ. The result is the shortest
     * step that still reaches a border, or null.
     */
    private fun findImpactFor(delta: Vec2): Impact? {
        val move = Rect(grandpa.worldPositionXZ, grandpa.worldPositionXZ + delta).copy()
        move.extend(50f)
        val top = Rect(Vec2(0f, topZ), Vec2(100f, topZ))
        // Listed in the opposite order from top, so the two lines face opposite ways for isBeyond.
        val bottom = Rect(Vec2(100f, bottomZ), Vec2(0f, bottomZ))
        val borders = arrayOf(homeArea, top, bottom)
        var bestT = 0f
        var bestDelta: Vec2? = null
        for (border in borders) {
            if (!LineMath.isBeyond(border, move.end())) {
                continue
            }
            val t = move.intersect(border)
            if (t == null || t > 1f) {
                continue
            }
            // A hit at or behind the start means the character already touches that border, so the
            // step becomes zero or backwards and the impact is hard.
            if (t <= 0f) {
                val impact: Impact = BorderImpact(t, delta * t)
                impact.isHard = true
                return impact
            }
            // The extended move is cut at the hit point and the 50 margin is removed, and only a
            // step shorter than the best so far replaces it.
            val cut = move.copy()
            cut.scale(t)
            cut.extend(-50f)
            if (bestDelta != null) {
                val cutDelta = cut.vector()
                if (!(sqrt(cutDelta.x * cutDelta.x + cutDelta.y * cutDelta.y)
                            < sqrt(bestDelta.x * bestDelta.x + bestDelta.y * bestDelta.y))
                ) {
                    continue
                }
            }
            bestDelta = cut.vector()
            bestT = t
        }
        if (bestDelta != null) {
            val impact: Impact = BorderImpact(bestT, bestDelta)
            // A remaining step under 50 units is hard: for example, 30 units left makes the
            // character turn away instead of taking a tiny step.
            impact.isHard = sqrt(bestDelta.x * bestDelta.x + bestDelta.y * bestDelta.y) < 50f
            return impact
        }
        return null
    }

    /**
     * If only one finder reports an impact, that impact is used. With both, a border impact with a
     * positive fraction loses to a viewport impact that is already past its edge or shorter. A
     * border impact already touching its border always wins.
     */
    private fun findBestImpact(delta: Vec2): Impact? {
        val viewImpact = findViewportImpact(delta)
        val borderImpact = findImpactFor(delta)
        if (viewImpact == null && borderImpact == null) {
            return null
        }
        if (viewImpact == null) {
            return borderImpact
        }
        if (borderImpact != null) {
            if (borderImpact.hasImpact) {
                if (!viewImpact.hasImpact) {
                    return viewImpact
                }
                val viewDelta = viewImpact.delta
                val viewLen = sqrt(viewDelta.x * viewDelta.x + viewDelta.y * viewDelta.y)
                val borderDelta = borderImpact.delta
                if (viewLen < sqrt(borderDelta.x * borderDelta.x + borderDelta.y * borderDelta.y)) {
                    return viewImpact
                }
            }
            return borderImpact
        }
        return viewImpact
    }

    /**
     * Returns early unless x exceeds 500 or z exceeds the spine limit. When MpLogger.rd is set,
     * the landscape nest stops playing and nothing is reset. Otherwise the position is recorded
     * and the character is reset to x 0 at the center line.
     */
    private fun checkOutOfBounds(pos: Vec2? = null) {
        val position = pos ?: grandpa.worldPositionXZ
        if (!(position.x > 500f) && !(position.y > spine.layout.limit.value)) {
            return
        }
        if (MpLogger.rd) {
            (view.landscape.parent as LandscapeNest).setPlay(false)
            return
        }
        AppLogger.setFloat("x", position.x)
        AppLogger.setFloat("z", position.y)
        val error = IllegalStateException("DEFERRED 500 ms. " + "Grandpa gone way too far")
        if (AppFlags.isDebug) {
            // Debug builds crash a moment later on the stage thread
            view.landscape.stage?.renderer?.threadController?.postDelayed({ throw error }, 500L)
        }
        grandpa.worldX = 0f
        grandpa.worldZ = spine.layout.center.value
        AppLogger.logException(error)
    }

    private fun findViewportImpact(delta: Vec2): Impact? {
        // A step toward negative x tests side 1 and any other step tests side 2, with the border
        // inset 300 units.
        val side = if (delta.x < 0f) 1 else 2
        val border = viewportBorder(side, 300f)
        val move = Rect(grandpa.worldPositionXZ, grandpa.worldPositionXZ + delta)
        val end = move.end()
        if (!LineMath.isBeyond(border, end)) {
            return null
        }
        val t = move.intersect(border)
        if (t != null && !(t > 1f)) {
            // A hit inside the step gives a soft impact clipped to the edge.
            if (t > 0f && t <= 1f) {
                return ViewportImpact(side, t, delta * t)
            }
            // Already past the edge: a 100-unit probe along the facing direction against the
            // un-inset border gives the hard impact. checkNotNull throws if that probe misses.
            val forward = Vec2(SpineSide.sign(grandpa.direction) * 100f, 0f)
            val forwardT = checkNotNull(
                Rect(grandpa.worldPositionXZ, grandpa.worldPositionXZ + forward).intersect(viewportBorder(side, 0f))
            )
            val impact: Impact = ViewportImpact(side, forwardT, forward * forwardT)
            impact.isHard = true
            return impact
        }
        return null
    }

    private fun chooseAngle(): Int {
        var angle = humanActor.angle
        val direction = grandpa.direction
        // The closer the home area lies ahead, the more likely the walk turns back
        val turnBack = if (direction == 2 && humanActor.worldX > 0f) {
            val t = Rect(
                Vec2(humanActor.worldX, humanActor.worldZ),
                Vec2(humanActor.worldX + 100f, humanActor.worldZ)
            ).intersect(homeArea)
            if (t != null) {
                val chance = MathUtil.interpolate(t * 100f, 0f, 250f, 1f, 0.01f)
                Random.nextFloat() < chance
            } else {
                false
            }
        } else {
            false
        }
        val turn = Random.nextFloat() < 0.5f
        if (turnBack) {
            // Turning back adds 180 and wraps, for example 315 becomes 135.
            angle += 180
            return angle % 360
        }
        // A turn keeps a diagonal heading and moves a straight heading 45 degrees either way;
        // check asserts that the angle is straight when it is not diagonal.
        if (turn) {
            if (Angles.isDiagonal(angle)) {
                return angle
            }
            check(Angles.isStraight(angle))
            return angle + (if (Random.nextBoolean()) 45 else -45)
        }
        return Angles.normalize(angle)
    }

    /**
     * Builds a line that stays at one screen x, running from nearZ to 500 units deeper. It sits at
     * ±300 or at the arena side minus inset, whichever lies farther out.
     */
    private fun viewportBorder(side: Int, inset: Float): Rect {
        val projector = view.worldProjector
        val nearZ = projector.nearZ
        val farZ = 500f + nearZ
        var nearX = SpineSide.sign(side) * 300f
        var farX = projector.toWorldX(projector.toScreenX(nearX, nearZ), farZ)
        val sideNearX = arena.sideWorldXAt(side, nearZ) - SpineSide.sign(side) * inset
        val sideFarX = arena.sideWorldXAt(side, farZ) - SpineSide.sign(side) * inset
        // For side sign +1, an arena side at 250 gives 250 - 300 < 0, so the ±300 line is kept.
        if (!(SpineSide.sign(side) * (sideNearX - nearX) < 0f)) {
            nearX = sideNearX
            farX = sideFarX
        }
        val border = Rect(Vec2(nearX, nearZ), Vec2(farX, farZ))
        if (side == 2) {
            // Side 2 is reversed, so both side borders face the same way for isBeyond.
            border.reverse()
        }
        return border
    }

    private fun randomKickAnim(): String =
        RandomUtil.pick(arrayOf("mushrooms/kick_muhomor", "mushrooms/kick_poganka"))

    private inner class BorderImpact(applyDelta: Float, delta: Vec2) : Impact(applyDelta, delta) {
        override fun toString() = "Border, ${super.toString()}"

        // Tries seven relative turns, weighted 4 for ±45 down to 1 for 180. Each turn is probed
        // with a 50-unit step, and turns that meet a border are dropped. The survivors are drawn
        // by weight.
        override fun apply() {
            val angles = arrayOf(
                4.0f to -45,
                4.0f to 45,
                3.0f to -90,
                3.0f to 90,
                2.0f to -135,
                2.0f to 135,
                1.0f to 180,
            )
            val currentAngle = humanActor.angle
            val verticalAllowed = humanActor.settings.movement.allowsVertical
            p("searching for way out...")
            val candidates = ArrayList<Pair<Float, Int>>()
            for (it in angles) {
                val relAngle = it.second
                // Adding 360 keeps the result non-negative, for example 0 - 45 + 360 = 315.
                val nextAngle = (currentAngle + relAngle + 360) % 360
                if (Angles.isVertical(nextAngle) && !verticalAllowed) {
                    p("vertical angle skipped, angle=$nextAngle")
                    continue
                }
                val reactionDelta = humanActor.angleDelta(nextAngle, 50f)
                val impact = findImpactFor(reactionDelta)
                if (impact != null) {
                    p("relAngle=$relAngle, impact=$impact, reactionDelta=$reactionDelta")
                }
                if (impact == null) {
                    candidates += it.first to nextAngle
                }
            }

            // No heading leaves a clear 50-unit step, so the position and angle are recorded and
            // the walk fails.
            if (candidates.isEmpty()) {
                AppLogger.setString("pos", (grandpa.worldPositionXZ).toString())
                AppLogger.setInt("currentAngle", currentAngle)
                throw IllegalStateException("Border hard impact. No way out found.")
            }

            // Cumulative draw: weights 4, 4 and 3 sum to 11, so a roll of 6 becomes 2 after the
            // first and -2 after the second, which selects the second; last() covers a roll that
            // never drops below zero.
            var roll = Random.nextFloat() * candidates.map { c -> c.first }.sum()
            var best = candidates.firstOrNull { c -> roll -= c.first; roll < 0f } ?: candidates.last()

            // Without vertical movement, a diagonal that switches side is replaced by the first
            // horizontal candidate, and check asserts that it lies on the same side.
            if (!verticalAllowed
                && Angles.isDiagonal(best.second)
                && Angles.sideOf(currentAngle) != Angles.sideOf(best.second)
            ) {
                val horizontal = candidates.firstOrNull { it.second % 180 == 0 }
                if (horizontal != null) {
                    check(
                        Angles.sideOf(horizontal.second) == Angles.sideOf(best.second)
                    )
                    best = horizontal
                }
            }
            val bestAngle = best.second
            val reactionDelta = humanActor.angleDelta(bestAngle, 50f)
            p("after hard impact, delta=$reactionDelta, bestAngle=$bestAngle")
            stepTo(grandpa.worldPositionXZ + reactionDelta)
        }
    }

    private inner class ViewportImpact(
        private val side: Int,
        applyDelta: Float,
        delta: Vec2,
    ) : Impact(applyDelta, delta) {
        override fun toString() = "View, ${super.toString()}, side=${SpineSide.nameOf(side)}"

        /**
         * Walks to the edge, waits 500 ms, then respawns from a queued callback so the change
         * happens after the walk and pause.
         */
        override fun apply() {
            stepTo(grandpa.worldPositionXZ + delta)
            pause(500L)
            queueCallback {
                p("Off Viewport spawn, impact.side=${SpineSide.nameOf(side)},  pos=${grandpa.worldPositionXZ}")
                // Past the time limit while in direction 1, the character is moved to the front
                // line at the spawn x and sent home.
                if (grandpa.direction == 1 && elapsedTime > timeLimit) {
                    grandpa.worldZ = spine.layout.front.value
                    grandpa.worldX = spawnX
                    checkOutOfBounds()
                    runStartSequence()
                    return@queueCallback
                }
                // Otherwise the character turns to face away from the side it left, is moved to
                // the spawn x and walks 200 units inward.
                grandpa.direction = SpineSide.opposite(side)
                grandpa.worldX = spawnX
                p(
                    "new offViewportWorldX=${grandpa.worldX}, direction=${grandpa.direction}, " +
                            "viewportSideWorldX.left=${grandpa.viewportWorldX(1)}"
                )
                checkOutOfBounds()
                grandpa.setFacingAngle(
                    if (grandpa.direction == 2) 0 else 180,
                )
                queueCommand(
                    GoScript(
                        Vec2(grandpa.worldX + SpineSide.sign(grandpa.direction) * 200f, grandpa.worldZ)
                    )
                )
            }
        }

        /**
         * The farther out of ±300 and the viewport side x: for side sign -1 with the side at -250,
         * -1 × (-250 + 300) = -50 < 0 gives -300.
         */
        val spawnX: Float
            get() {
                val safeX = SpineSide.sign(side) * 300f
                val sideX = grandpa.viewportSideWorldX(side)
                return if (SpineSide.sign(side) * (sideX - safeX) < 0f) {
                    safeX
                } else {
                    sideX
                }
            }
    }

    /**
     * Base for a clipped step, holding the delta to use and whether it forces a reaction.
     */
    private abstract class Impact(
        // Fraction of the step at which the border is met
        private val applyDelta: Float,
        val delta: Vec2,
    ) {
        var isHard = false

        abstract fun apply()

        /**
         * True when the border lies ahead within the step; zero or negative means it is already
         * touched or passed.
         */
        val hasImpact: Boolean
            get() {
                return applyDelta > 0f
            }

        override fun toString(): String {
            return "delta=$delta"
        }

        fun trigger() {
            apply()
        }
    }
}
