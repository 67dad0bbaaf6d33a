package app.tablet

import app.ui.MapLayer
import app.ui.scheme.BaseScreen
import locale.AppFlags

/**
 * The button of the actions row that opens the actions of the landscape on show (share, info...)
 * through the navigator.
 */
class LandscapeActionsButton(private val view: BaseScreen) : MapLayer() {
    private val tapListener: (Any?) -> Unit = { view.getNavigator().openLandscapeActions() }

    init {
        name = "landscapeActionsButton"
        // The screen's layout shows it for a landscape that declares actions.
        isVisible = false
        isInteractive = true
        setFocusable(true)
        label.setText(AppFlags.translate("Actions"))
        onClick.add(tapListener)
    }

    override fun doBeforeChildrenDispose() {
        onClick.remove(tapListener)
        super.doBeforeChildrenDispose()
    }
}
