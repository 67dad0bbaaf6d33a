package app.preload

import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The bridge from the GL window to the native Android UI. Each request (open the landscape
 * organizer, a dialog) goes to the [listener] the activity sets; requests made while none is set
 * are kept and handed over, in order, when one is set. The activity calls the request's callback
 * when the native UI is done.
 */
class NativeUi {
    /**
     * What the window asks the activity to open after the organizer returns.
     */
    enum class Action {
        Menu, Options
    }

    sealed class Request {
        class LandscapeOrganizer(
            val clientItem: String?,
            val parameters: Map<String, Any?>?,
            val callback: (LandscapeOrganizerResult) -> Unit
        ) : Request()

        class GeoLandscapeBindingDialog(
            val viewModel: GeoLandscapeBindingDialogViewModel,
            val callback: (String?) -> Unit
        ) : Request()
    }

    fun interface Listener {
        fun onRequest(request: Request)
    }

    private val pending = ArrayList<Request>()

    var listener: Listener? = null
        set(value) {
            field = value
            if (value == null || pending.isEmpty()) return
            val requests = pending.toList()
            pending.clear()
            requests.forEach(value::onRequest)
        }

    fun openLandscapeOrganizer(
        clientItem: String?,
        parameters: Map<String, Any?>?,
        callback: (LandscapeOrganizerResult) -> Unit
    ) {
        submit(Request.LandscapeOrganizer(clientItem, parameters, callback))
    }

    /**
     * The callback gets the binding the user chose, or null.
     */
    fun openGeoLandscapeBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, callback: (String?) -> Unit) {
        submit(Request.GeoLandscapeBindingDialog(viewModel, callback))
    }

    private fun submit(request: Request) {
        val l = listener
        if (l == null) {
            pending.add(request)
        } else {
            l.onRequest(request)
        }
    }
}
