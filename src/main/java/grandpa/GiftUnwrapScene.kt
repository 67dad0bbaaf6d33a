/*
 * Grandpa walks up to a gift, runs the jaw-opening sound-event sequence with spoken and effect
 * reactions, and then removes the gift. onInitialize first loads and prepares the "yess" handle,
 * because playReactionSound plays it by handle. It then queues a GoTo beside the gift, the
 * SoundEventTask whose named events go to playReactionSound, and the finishing animations, in that
 * order. The event setter removes the gift from the room and disposes it. UnwrapGiftItem is a gift
 * flight whose factory builds this scene for the same gift.
 */
package grandpa

import sound.Sound as SoundHandle
import behavior.MoveTask as GoTo
import geom.Vector2 as Vec2
import app.village.moroz.Gift
import actions.ActorSignal.Event
import rs.core.p
import tasks.SoundEventTask

class GiftUnwrapScene(private val gift: Gift): GrandpaActor2("grandpa_unwrap_gift") {
    /**
     * lateinit: reading it before onInitialize assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var soundYess: SoundHandle

    override fun usesBaseAnim(baseAnim: String) = false

    /**
     * Removes the gift from the room before disposing it; the event itself is not read.
     */
    private fun onGiftDisposed(it: Event) {
        arena.room.removeGift(gift)
        gift.dispose()
    }

    private fun playReactionSound(name: String) {
        // Any name other than these three plays nothing.
        when(name) {
            "yes" -> {
                p("yess")
                sounds.playLoaded(soundYess)
            }
            "star" -> {
                sounds.playEffect("core/bike_bell-02")
            }
            "klats" -> {
                sounds.playEffect("village/jaw_click.ogg")
            }
        }
    }

    override fun onInitialize() {
        val sound = arena.audio.loadSound("village/yess")
        sound.prepare()
        soundYess = sound

        // Stands 27.1 scaled units behind the gift against its direction; e.g. worldX 100,
        // directionSign 1, bodyScale 1 gives x 72.9, with z one unit past the gift.
        val grandpaPos = Vec2(gift.worldX + gift.directionSign * -27.1f * grandpaActor.bodyScale, gift.worldZ + 1f)

        addCommand(GoTo(grandpaPos))

        onEventSetter {
            onGiftDisposed(it)
        }

        val c = SoundEventTask("gift/open_jaw")
        c.setEventHandler {
            playReactionSound(it)
        }
        addCommand(c)

        queueFinishAnimations()
    }

    class UnwrapGiftItem(private val grandpa: Grandpa, gift: Gift): Gift.GiftFlight(gift) {
        init {
            // Only variant 5 is shifted: by the same -27.1·bodyScale as the approach point, then a
            // further 100 against the direction, e.g. sign 1 and scale 1 lower the offset by
            // 127.1.
            if(gift.variant == 5) {
                setOffsetX(getOffsetX() + gift.directionSign * -27.1f * grandpa.bodyScale)
                setOffsetX(getOffsetX() - gift.directionSign * 100)
            }
            setFactory {
                GiftUnwrapScene(gift)
            }
        }
    }

    companion object {
    }
}
