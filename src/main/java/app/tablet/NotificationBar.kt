package app.tablet

import app.ui.MapLayer
import app.ui.scheme.BaseScreen
import locale.AppFlags

/**
 * The landscapes button of the actions row; a tap asks the navigator for the landscape organizer.
 */
class NotificationBar(private val view: BaseScreen) : MapLayer() {
    private val tapListener: (Any?) -> Unit = { view.getNavigator().openLandscapes() }

    init {
        name = "landscapeButton"
        isInteractive = true
        setFocusable(true)
        label.setText(AppFlags.translate("Landscapes"))
        onClick.add(tapListener)
    }

    override fun doBeforeChildrenDispose() {
        onClick.remove(tapListener)
        super.doBeforeChildrenDispose()
    }
}
