package app.tablet

import locale.AppFlags
import platform.Platform
import rs.core.thread.ThreadController
import yo.lib.mp.model.ad.RewardedVideoAd
import yo.lib.mp.model.ad.RewardedVideoResult

/**
 * Offers the user rewarded videos on a screen: a dialog asks, and when the user accepts, the
 * videos play one after another.
 */
class RewardedVideoManager(private val screen: MainScreen) {
    /**
     * A new offer with an optional [title] and its [message]; [videoCount] videos must be watched
     * for the reward.
     */
    fun createDialog(title: String?, message: String, videoCount: Int): RewardedVideoDialog =
        RewardedVideoDialog(screen, title, message, videoCount)
}

/**
 * A rewarded video offer. [prepare] opens it after the calling thread's turn, so the settings made
 * right after take effect; the offer then runs on the screen's thread, where its callbacks are
 * called. The offer is shown through the window's native dialogs; if the user accepts, the videos
 * play and [setOnResult]'s callback gets the [RewardedVideoResult]; if the user declines,
 * [setOnCancel]'s callback runs and the result is CANCELLED. A modal offer pauses the screen until
 * it ends.
 */
class RewardedVideoDialog(
    private val screen: MainScreen,
    private val title: String?,
    private val message: String,
    private val videoCount: Int,
) {
    private val thread: ThreadController = screen.threadController
    private var modal = false
    private var subtitle: String? = null
    private var showCloseButton = true
    private var showIcon = true
    private var showTitle = true
    private var onResult: ((Any?) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var paused = false

    fun setModal(value: Boolean) {
        modal = value
    }

    fun setSubtitle(value: String?) {
        subtitle = value
    }

    fun setShowCloseButton(value: Boolean) {
        showCloseButton = value
    }

    fun setShowIcon(value: Boolean) {
        showIcon = value
    }

    fun setShowTitle(value: Boolean) {
        showTitle = value
    }

    fun setOnResult(callback: ((Any?) -> Unit)?) {
        onResult = callback
    }

    fun setOnCancel(callback: (() -> Unit)?) {
        onCancel = callback
    }

    fun prepare() {
        Platform.getThreadController().post { thread.post { open() } }
    }

    private fun open() {
        if (modal) {
            screen.pauseController.requestPause()
            paused = true
        }
        val dialog = screen.view.window.dialogHelper.createDialog()
        dialog.setTitle(if (showTitle) title else null)
        val sub = subtitle
        dialog.setText(if (sub == null) message else "$message\n$sub")
        dialog.setButtonText(AppFlags.translate("Watch video"))
        dialog.setOnResult {
            // The native side closes the dialog on its own thread.
            val accepted = dialog.isAccepted()
            thread.post { onDialogClose(accepted) }
        }
        dialog.show()
    }

    private fun onDialogClose(accepted: Boolean) {
        if (!accepted) {
            onCancel?.invoke()
            finish(RewardedVideoResult(RewardedVideoResult.CANCELLED))
            return
        }
        playVideo(videoCount)
    }

    private fun playVideo(left: Int) {
        RewardedVideoAd().show { result ->
            if (result.isRewarded && left > 1) playVideo(left - 1) else finish(result)
        }
    }

    private fun finish(result: RewardedVideoResult) {
        if (paused) {
            paused = false
            screen.pauseController.releasePause()
        }
        onResult?.invoke(result)
    }
}
