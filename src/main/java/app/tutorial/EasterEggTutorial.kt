/*
 * Opens the egg-hunt welcome dialog and logs an analytics event with action "welcome". Closing the
 * dialog finishes the tutorial, and an accepted result records in the egg-hunt progress that the
 * welcome has been seen.
 */
package app.tutorial

import analytics.Analytics
import dialog.MessageDialog
import locale.AppFlags as I18n

import java.util.HashMap

class EasterEggTutorial(host: TutorialHost) : Tutorial(host) {
    private fun completeTutorial() {
        finish()
    }

    private fun markWelcomeSeen(dialog: MessageDialog) {
        // A dismissed or declined dialog leaves the welcome flag unset.
        if (!dialog.isAccepted()) {
            return
        }
        host.getWindow().glView.screen.getEggHunt().progress.setWelcomeSeen(true)
    }

    override fun onStart() {
        var params = HashMap<String, String>()
        params.put("action", "welcome")
        Analytics.logEvent("eggHunt", params)
        var dialog = host.getWindow().dialogHelper.createDialog()
        dialog.setTitle(I18n.translate("Easter egg hunt"))
        dialog.setText(I18n.format("Try to find {0} eggs we have hidden in YoWindow", "19"))
        dialog.setButtonText(I18n.translate("Start"))
        dialog.setId("egg_hunt_welcome")
        dialog.setOnClose { completeTutorial() }
        dialog.setOnResult { markWelcomeSeen(dialog) }
        dialog.show()
    }
}
