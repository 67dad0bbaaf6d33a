package yo.lib.mp.model.ad

/**
 * How a rewarded video offer ended; [id] is one of the codes below. Only [REWARDED] earns the reward.
 */
class RewardedVideoResult(val id: Int) {
    val isRewarded: Boolean
        get() = id == REWARDED

    val code: Int
        get() = id

    override fun toString(): String = "RewardedVideoResult(id=$id)"

    companion object {
        /**
         * The video was watched to its end.
         */
        const val REWARDED = 1

        /**
         * The user declined the offer.
         */
        const val CANCELLED = 2

        /**
         * No video could be loaded or played.
         */
        const val FAILED = 5

        /**
         * The video was closed before its end.
         */
        const val CLOSED = 6
    }
}
