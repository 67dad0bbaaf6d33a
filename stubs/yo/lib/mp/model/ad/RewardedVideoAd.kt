// Stand-in for the ad SDK's rewarded video (outside code): no video is ever loaded or shown, so a
// request answers FAILED, unless a test's own call to setAnswerForTest gives another answer.
package yo.lib.mp.model.ad

import platform.Platform

/**
 * One rewarded video of the ad network.
 */
open class RewardedVideoAd {
    /**
     * Loads and plays the video; [callback] gets the result on the calling thread, on a later turn.
     */
    fun show(callback: (RewardedVideoResult) -> Unit) {
        val id = answer
        Platform.getThreadController().post { callback(RewardedVideoResult(id)) }
    }

    companion object {
        private var answer = RewardedVideoResult.FAILED

        /**
         * The result code every later request answers with.
         */
        @JvmStatic
        fun setAnswerForTest(id: Int) {
            answer = id
        }
    }
}
