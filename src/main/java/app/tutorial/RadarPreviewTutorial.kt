/*
 * Configures an action dialog announcing the free weather map. Next finishes the tutorial, and
 * finishing records the "unlimitedRadar" option and logs an event only when the dialog was
 * accepted.
 */
package app.tutorial

import analytics.Analytics
import locale.AppFlags as I18n
import store.StoreConfig

import yo.core.options.AppOptions

class RadarPreviewTutorial(host: TutorialHost) : ActionTutorial(host) {
	init {
		actionBuilder.setTitle(I18n.translate("Weather map is free now"))
		actionBuilder.setText(I18n.translate("See where rain and clouds are moving.") + " " + I18n.translate("No limits!"))
		actionBuilder.setButtonText(I18n.translate("Next"))
		actionBuilder.setId("radar_preview")
		actionBuilder.setImageUrl("http://" + StoreConfig.getHost() + "/img/forever/radar_preview", "ru")
	}

	override fun openRadarTutorial() {
		// The radar tutorial is flagged as a follow-up before it is started through the
		// controller's tutorial list.
		var tutorial: Tutorial = RadarTutorial(getController().getTutorials())
		tutorial.isFollowUp = true
		getController().getTutorials().start(tutorial)
	}

	override fun onNext() {
		// Ignores Next once the tutorial is no longer running, so finish is not repeated.
		if (!isRunning) {
			return
		}
		finish()
	}

	override fun onFinish() {
		if (actionBuilder.isAccepted()) {
			AppOptions.markShown("unlimitedRadar")
			Analytics.logEvent("unlimited_radar_seen", null)
		}
	}
}
