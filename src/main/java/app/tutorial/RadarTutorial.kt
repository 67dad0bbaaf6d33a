package app.tutorial

import app.ui.MapLayer
import locale.AppFlags

/**
 * Points a tooltip at the radar button of the screen, saying what it opens.
 */
class RadarTutorial(host: TutorialHost) : AbstractTooltipTutorial(host) {
    init {
        setTooltipText(AppFlags.translate("Tap to see the weather map"))
    }

    override fun target(): MapLayer = getHud().radarButton
}
