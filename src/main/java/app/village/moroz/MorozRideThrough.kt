/*
 * Runs a sleigh ride of the GrandfatherFrost actor through the village. doStart halts the actor,
 * picks model, layer and direction, sets it riding at speed 230, may spawn a gift to carry, starts
 * a looping bell sound, and adds RideUpdater plus an exit script. RideUpdater ticks endlessly: it
 * may start a greeting at the stop range and detects the gift drop point, and 1000 ms later
 * placeGift hands the gift to a MorozGiftDrop scene. Both countdowns are in milliseconds, with -1
 * meaning idle.
 */
package app.village.moroz

import geom.Point
import app.Directions as Direction
import random.WeightedChoice
import rs.core.MpLogger
import rs.lib.mp.pixi.InteractionEvent
import scripts.ActorExitScript
import scripts.ActorTickScript
import sound.Sound
import sound.SoundFactory
import time.TimeUtils
import village.VillageLayers
import kotlin.random.Random

class MorozRideThrough: MorozSceneBase(ID) {
    private val moroz: GrandfatherFrost
        get() = actor as GrandfatherFrost
    /**
     * When true, the ride stays on the road and always greets 500 ms after reaching the stop.
     */
    var roadRide = false
    private var baseOffset = 0f
    private lateinit var soundLoop: Sound
    private var gatePassed = false
    private var timerMs = -1L

    override fun doStart() {
        stopActor()

        moroz.setModel(
            if (sceneName == "winter")
                "moroz"
            else
                "moroz_wheels"
        )

        // Otherwise the road wins with weight 3 against 1, so about three rides in four use the
        // road.
        moroz.layer =
            if (roadRide)
                VillageLayers.Layer.ROAD
            else
                WeightedChoice(
                    3f to VillageLayers.Layer.ROAD,
                    1f to VillageLayers.Layer.BACKYARD,
                )
                    .pick()
        moroz.direction =
            Direction.random()
        moroz.speed = RIDE_SPEED_X
        moroz.setRiding(true)
        moroz.snapToEntry()

        // Unless flag 1 is set, the entry point moves back by rideDistance; e.g. worldX 0 becomes
        // -1000 when direction2's sign is +1.
        if (!hasFlag(1))
            moroz.worldX -= Direction.sign(direction2) * rideDistance

        spineActor.setExitDistance(rideDistance)

        // A gift is carried only on the road layer, and only when the controller holds no gifts or
        // MpLogger.rd is set.
        if ((MpLogger.rd || !arena.giftController.hasGifts()) && moroz.layer == VillageLayers.Layer.ROAD) {
            gatePassed = true
            spawnGift()
        }

        baseOffset = HolidayActor.config().startOffset()
        soundLoop = SoundFactory.create(view.context.audio, "village/trojka_bells.ogg")
            .apply { play() }
        updateSoundLoop()

        add(RideUpdater())
        add(ActorExitScript())
    }

    private fun updateSoundLoop() {
        if (::soundLoop.isInitialized) {
            soundLoop.setPaused(!isActive())
        }
    }

    private inner class RideUpdater: ActorTickScript() {
        private var reachedStop = false
        private var timeLeftMs = -1L

        init {
            setEndless(true)
        }

        override fun tick(dt: Float) {
            super.tick(dt)

            // Evaluated once per ride. On the road, wait 500 ms if roadRide is set or with 20%
            // chance, else give no greeting; off the road, wait 1000 to 5000 ms.
            if (!reachedStop && target.getStopRange().contains(target.worldX)) {
                reachedStop = true
                timeLeftMs =
                    if (moroz.layer == VillageLayers.Layer.ROAD) {
                        if (roadRide || Random.nextFloat() < 0.2f) {
                            500L
                        } else {
                            -1L
                        }
                    } else {
                        (1000L..5000L).random()
                    }
            }

            if (timeLeftMs != -1L) {
                timeLeftMs -= (1000f * dt).toLong()
                if (timeLeftMs < 0L) {
                    timeLeftMs = -1L
                    startGreeting()
                }
            }

            if (timerMs != -1L) {
                timerMs -= (1000f * dt).toLong()
                if (timerMs < 0L) {
                    timerMs = -1L
                    placeGift()
                }
            }

            // The gift rides along until the sleigh has passed the drop point
            this@MorozRideThrough.gift?.let { gift ->
                if (gatePassed) {
                    gift.direction = target.direction
                    // 30000 / 30f is 1000 ms; at speed 230 the trolley offset is 230 / 1000 * 1000
                    // = 230 units.
                    val loopMs = (30000 / 30f).toLong()
                    val trolleyOffset = moroz.speed / 1000 * loopMs
                    val giftOffset = target.projectionScale * (ridePos.coords()[0] + -1432f)
                    val offset = -target.directionSign * (trolleyOffset - baseOffset + giftOffset)
                    // Once worldX lies past offset in the facing direction, the check disarms,
                    // track 3 animates and placeGift is due after loopMs.
                    if ((target.worldX - offset) * target.directionSign > 0f) {
                        gatePassed = false
                        playSnowmaiden()
                        timerMs = loopMs
                    }
                }
            }

            actorStates.applyStereoVolume(soundLoop, 3f)
        }
    }

    /**
     * checkNotNull throws if no gift is carried. Clearing the field afterwards keeps finish from
     * disposing the gift now run by MorozGiftDrop.
     */
    private fun placeGift() {
        val pos =
            Point(
                moroz.worldX + moroz.directionSign * moroz.projectionScale * ridePos.coords()[0],
                y = 0f
            )

        checkNotNull(gift)
            .apply {
                direction = this@MorozRideThrough.moroz.direction
                worldX = pos.coords()[0]; worldY = pos.coords()[1]
                layer = moroz.layer
                attachToScene()
            }
            .runScript(MorozGiftDrop(moroz))
        gift = null
    }

    private fun startGreeting() {
        // Cancels any running greeting, so a tap during one restarts it instead of stacking two.
        ded?.cancel()

        val soundName =
            if (Random.nextFloat() < 0.5f) {
                val month = TimeUtils.getMonth(TimeUtils.now())
                // January
                if (month + 1 == 1)
                    "village/moroz_s_novym_godom"
                else
                    "village/moroz_s_nastupajuschim"
            } else {
                "core/moroz-01"
            }

        // Uses this scene's actor, so the hello animation plays on track 1 of the same actor.
        val dedGreeting = DedGreeting("moroz/hello", soundName)
        dedGreeting.volume = 1f
        dedGreeting.actor = actor
        dedGreeting.start()
        ded = dedGreeting
    }

    private fun playSnowmaiden() {
        moroz.setTrackAnimation(3, "moroz/snegurka")
    }

    override fun doActorTap(e: InteractionEvent) {
        startGreeting()
    }

    override fun doPlayChange(play: Boolean) {
        updateSoundLoop()
    }

    override fun doFinish() {
        soundLoop.dispose()
    }

    companion object {
        const val ID = "moroz_ride_through"
        val ridePos = Point(-1097f, y = 0f)
        private const val RIDE_SPEED_X = 230f
        private val rideDistance = 1000f
    }

    init {
        leaveOptions.setMoveAway(false)
    }
}
