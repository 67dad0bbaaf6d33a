/*
 * Keeps the client item's state and a compact CurrentWeatherPanel in two-way sync and shows a
 * limited-days count from the license manager. The view is built on the first getOrCreateView
 * call, which subscribes all three listeners. dispose removes them only if the view was built. The
 * initializing flag blocks the view listener while the item's state is copied into the view, so
 * that copy is not sent back.
 */
package app.tablet

import app.ui.scheme.BaseScreen
import rs.core.event.EventListener
import state.StateModel
import weather.CurrentWeatherPanel
import yo.lib.mp.model.YoModel

class LicenseInfoPanel(private val rootView: BaseScreen) {

    private val stateListener: EventListener<StateModel> =
        object : EventListener<StateModel> {
            override fun onEvent(value: StateModel) {
                // Copies from the item to the view; the flag keeps the view's resulting change
                // events from being treated as user input.
                initializing = true
                val itemState = rootView.clientItem.model
                view.state.copyFrom(itemState.state)
                initializing = false
            }
        }

    private val viewListener: EventListener<StateModel> =
        object : EventListener<StateModel> {
            override fun onEvent(value: StateModel) {
                if (initializing) return
                val weather = rootView.screen.weatherView
                // A view change outside initialization is reported to the weather controller as
                // user input before it is written back to the item.
                weather.controller.onUserInput()
                val view = view
                rootView.clientItem.model.state.copyFrom(view.state)
            }
        }

    private val licenseListener: () -> Unit = listener@{
        // License changes that arrive after the root view starts disposing are dropped. Others are
        // applied on the stage thread.
        if (rootView.isDisposing) return@listener
        rootView.stage.threadController.post {
            updateLicenseInfo()
        }
    }

    private lateinit var view: CurrentWeatherPanel

    // Set while the item's state is copied into the view, so the view listener does not copy it back.
    private var initializing = true

    private fun createView(): CurrentWeatherPanel {
        val scale = rootView.stage.uiManager.dpiScale
        val clientItem = rootView.clientItem
        clientItem.model.state.onChange.add(stateListener)
        view = CurrentWeatherPanel(clientItem.panelContext)
        view.setCompact(true)
        view.state.onChange.add(viewListener)
        val clientState = clientItem.model
        view.state.copyFrom(clientState.state)
        view.margin = (20 * scale).toInt()

        // Initialization ends only after the first copy, so that copy never reaches the view
        // listener.
        initializing = false
        updateLicenseInfo()
        YoModel.licenseManager.onChange.subscribe(licenseListener)

        return view
    }

    private fun updateLicenseInfo() {
        val licenseManager = YoModel.licenseManager
        // -1 is passed when the license is not free, so only free licenses show a day count.
        var limitedDays = -1
        if (licenseManager.isFree()) {
            limitedDays = licenseManager.getLimitedDaysCount()
        }
        this.view.setLimitedDaysCount(limitedDays)
    }

    fun dispose() {
        if (!this::view.isInitialized) return
        YoModel.licenseManager.onChange.unsubscribe(licenseListener)
        rootView.clientItem.model.state.onChange.remove(stateListener)
        view.state.onChange.remove(viewListener)
        view.dispose()
    }

    fun getView(): CurrentWeatherPanel = if (this::view.isInitialized) view else throw UninitializedPropertyAccessException("view")

    fun getOrCreateView(): CurrentWeatherPanel {
        if (!this::view.isInitialized) {
            view = createView()
        }
        return view
    }
}
