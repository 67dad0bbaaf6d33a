// Stand-in for the ad SDK's rewarded video (outside code): no video is ever available, so a start
// finishes on the main thread's next turn with a result that grants nothing (code 0), told to the
// model's ad listeners and to [RewardedVideoController.ViewModel.onFinish].
package ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import rs.core.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult

class RewardedVideoController(private val activity: Activity) {
    class ViewModel {
        val onFinish = Signal()
        var isPaused = false
            private set

        fun pause() {
            isPaused = true
        }

        fun resume() {
            isPaused = false
        }
    }

    private val viewModel = ViewModel()
    private var disposed = false

    fun getViewModel(): ViewModel = viewModel

    fun start() {
        Handler(Looper.getMainLooper()).post {
            if (disposed) return@post
            val result = RewardedVideoResult(0)
            YoModel.ad.onRewardedVideoResult.dispatch(result)
            viewModel.onFinish.dispatch(result)
        }
    }

    fun dispose() {
        disposed = true
        viewModel.onFinish.removeAll()
    }
}
