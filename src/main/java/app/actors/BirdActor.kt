package app.actors

import app.actions.Arena

/**
 * The flying horse of the village sky.
 */
class BirdActor(arena: Arena) : SkyActor(arena, "horse", 120f, -700f, 1200f, 60_000L..240_000L) {
    companion object {
        /**
         * The animations played on an upper track over the walk: the tail swish and the head shake.
         */
        fun overlayAnimations(): Array<String> = arrayOf("overlay/tail", "overlay/head")
    }

    fun startFlying() {
        flyAcross()
    }
}
