/*
 * The view model keeps the landscape in landscapeItem and reaches the view through the setOn
 * callbacks; a callback is null until the view registers it, so calls made before that do nothing.
 * setParams must run first: it resolves the info, the binding model, the options and the menu, and
 * most handlers return early until then. Buttons are recomputed by updateButtons on header
 * binding, start, licence changes and trial starts. Confirmations and pick lists take two steps: a
 * request LiveValue is set, and the stored lambda runs when the view answers through onConfirm or
 * onActionSelected. Every exit goes through finish, which lays the result over the opening params.
 */
package cardmodel

import actions.ActionMenus
import android.app.Activity
import androidx.lifecycle.ViewModel
import carddata.CardMenu
import carddata.CardMenuItem
import carddata.LandscapeItem
import cardui.ActivityRequest
import cardui.CardOption
import cardui.DialogRequest
import cardui.FinishData
import cardui.ToastMessage
import cardui.ToggleOption
import host.LandscapeId
import i18n.Translator
import params.CardParams
import rs.core.event.LiveValue
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape card: the landscape the card was opened for, what its licence allows (select it,
 * unlock it, try it, or watch a video for a free trial), its options and binding, its menu, and
 * how the card ends (the result handed back to the opener).
 */
class LandscapeCardViewModel : ViewModel() {
    /**
     * Stays null until setParams runs; the info inside is null when the collection does not know
     * the id.
     */
    private val landscapeItem = LiveValue<LandscapeItem?>()
    /**
     * The view shows a dialog for each request; its answer comes back through onConfirm, which
     * runs pendingConfirm.
     */
    private val confirmRequest = LiveValue<DialogRequest>()
    private val actionDialogRequest = LiveValue<DialogRequest>()
    /**
     * Starts with an empty menu so observers get a value before setParams.
     */
    private val menu = LiveValue(CardMenu(CardMenu.Actions(emptyList())))
    private var onShowProgress: ((Boolean) -> Unit)? = null
    private var onFinish: ((FinishData) -> Unit)? = null
    private var onToast: ((ToastMessage) -> Unit)? = null
    private var onShowUnlockScreen: (() -> Unit)? = null
    private var onStartActivity: ((ActivityRequest) -> Unit)? = null
    private var onRewardedVideoOffer: ((Boolean) -> Unit)? = null
    private var onPrimaryButton: ((CardOption) -> Unit)? = null
    private var onSecondaryButton: ((CardOption) -> Unit)? = null
    private var onManifestLoaded: ((Boolean) -> Unit)? = null
    private var params = CardParams(emptyMap())
    /**
     * Holds a single ALL item until setParams, so findSelectedItem and finish already work.
     */
    private var geoBinding = GeoBindingModel("", listOf(GeoBindingModel.Item(GeoBindingModel.ALL, "")), GeoBindingModel.ALL)
    private var options: List<CardOption> = emptyList()
    /**
     * Only one pending action of each kind is held; a new request replaces the previous one. Each
     * is cleared before it runs, so a repeated answer does nothing.
     */
    private var pendingConfirm: (() -> Unit)? = null
    private var pendingAction: ((Int) -> Unit)? = null

    var title = ""
        private set

    /**
     * Kept in fields so that onCleared removes the very instances added here.
     */
    private val licenseListener: (Any?) -> Unit = { updateButtons() }
    private val adListener: (Any?) -> Unit = { r -> onRewardedVideoResult(r as RewardedVideoResult) }

    init {
        YoModel.licenseManager.onChange.add(licenseListener)
        YoModel.ad.onRewardedVideoResult.add(adListener)
    }

    fun getLandscapeItem(): LiveValue<LandscapeItem?> = landscapeItem
    fun getConfirmRequest(): LiveValue<DialogRequest> = confirmRequest
    fun getActionDialogRequest(): LiveValue<DialogRequest> = actionDialogRequest
    fun getMenu(): LiveValue<CardMenu> = menu
    fun getGeoBindingModel(): GeoBindingModel = geoBinding
    fun getOptions(): List<CardOption> = options

    fun setOnShowProgress(l: (Boolean) -> Unit) { onShowProgress = l }
    fun setOnFinish(l: (FinishData) -> Unit) { onFinish = l }
    fun setOnToast(l: (ToastMessage) -> Unit) { onToast = l }
    fun setOnShowUnlockScreen(l: () -> Unit) { onShowUnlockScreen = l }
    fun setOnStartActivity(l: (ActivityRequest) -> Unit) { onStartActivity = l }
    fun setOnRewardedVideoOffer(l: (Boolean) -> Unit) { onRewardedVideoOffer = l }
    fun setOnPrimaryButton(l: (CardOption) -> Unit) { onPrimaryButton = l }
    fun setOnSecondaryButton(l: (CardOption) -> Unit) { onSecondaryButton = l }
    fun setOnManifestLoaded(l: (Boolean) -> Unit) { onManifestLoaded = l }

    private fun info(): LandscapeInfo? = landscapeItem.getValue()?.info

    /**
     * An unknown landscape counts as unlocked, so the primary button selects it.
     */
    private fun isLocked(): Boolean = info()?.let { LandscapeLicense.isLocked(it) } ?: false

    /**
     * Also runs again from onLandscapeResult with the same params to reread an edited landscape.
     */
    fun setParams(params: CardParams) {
        this.params = params
        val id = LandscapeId.parse(params.landscapeId).getValue()
        val info = LandscapeInfoCollection.getOrNull(id)
        title = info?.name ?: id
        // A missing key gives ALL.
        val binding = params.toMap()["geoLandscapeBinding"] as String? ?: GeoBindingModel.ALL
        // Replaces the whole model, so the view must read getGeoBindingModel after this call; the
        // show and selectedId values of the old model no longer change.
        geoBinding = GeoBindingModel(
            Translator.get("Show the landscape"),
            listOf(
                GeoBindingModel.Item(GeoBindingModel.ALL, Translator.get("For all locations")),
                GeoBindingModel.Item(GeoBindingModel.LOCATION, Translator.get("For this location only"))
            ),
            binding
        )
        // Adds one toggle per manifest property, checked from the stored attribute or else from
        // the property default. The list is empty when the info, its manifest or its properties
        // are missing.
        options = info?.manifest?.propertiesUi?.map { p ->
            ToggleOption(p.id, Translator.get(p.label), info.getBooleanAttribute(p.id) ?: p.default)
        } ?: emptyList()
        landscapeItem.setValue(LandscapeItem(id, info))
        updateMenu()
    }

    private fun updateMenu() {
        val item = landscapeItem.getValue() ?: return
        // Local landscapes are those without comments. Example: a file landscape gets Share, Edit,
        // Options, Delete and Menu; a server landscape gets Report instead of Delete, and Surprise
        // first when its manifest has a surprise menu.
        val local = !item.hasComments()
        val items = ArrayList<CardMenuItem>()
        if (item.info?.manifest?.surpriseMenuUi != null) items.add(CardMenuItem(ActionMenus.SURPRISE, Translator.get("Surprise"), true))
        items.add(CardMenuItem(ActionMenus.SHARE, Translator.get("Share"), true))
        items.add(CardMenuItem(ActionMenus.EDIT, Translator.get("Edit"), false))
        items.add(CardMenuItem(ActionMenus.OPTIONS, Translator.get("Options"), false))
        if (!local) items.add(CardMenuItem(ActionMenus.REPORT, Translator.get("Report"), false))
        if (local) items.add(CardMenuItem(ActionMenus.DELETE, Translator.get("Delete"), false))
        items.add(CardMenuItem(ActionMenus.MENU, Translator.get("Menu"), false))
        menu.setValue(CardMenu(CardMenu.Actions(items)))
    }

    /**
     * Primary: select, or unlock when locked. Secondary: a trial of the landscape's own days when
     * it offers one that is not earned by a video. The video offer: locked landscapes whose trial
     * a video earns.
     */
    private fun updateButtons() {
        // Nothing is updated while the info is unknown.
        val info = info() ?: return
        val locked = isLocked()
        onPrimaryButton?.invoke(CardOption(Translator.get(if (locked) "Unlock" else "Select"), true))
        // Example: locked, not a video trial, 7 trial days and no trial started yet (timestamp 0)
        // passes true with "Try free for 7 days". A started trial or a video trial passes false.
        val trial = locked && !info.rewardedTrial && info.trialDaysCounter > 0 && info.trialTimestamp == 0L
        onSecondaryButton?.invoke(CardOption(Translator.format("Try free for {0} days", info.trialDaysCounter), trial))
        onRewardedVideoOffer?.invoke(locked && info.rewardedTrial)
    }

    /**
     * The header shows: its buttons, and the manifest for the cover's title and badges.
     */
    fun onHeaderBound() {
        updateButtons()
        requestManifest()
    }

    fun onStart() = updateButtons()

    fun hasBinding(): Boolean = params.locationId != null

    fun hasServerInfo(): Boolean = landscapeItem.getValue()?.hasComments() == true

    /**
     * When locked, the unlock screen opens; otherwise the card ends with RESULT_SELECT.
     */
    fun onPrimaryButtonClick() {
        if (isLocked()) {
            onShowUnlockScreen?.invoke()
            return
        }
        select()
    }

    fun onSecondaryButtonClick() {
        val info = info() ?: return
        val days = info.trialDaysCounter
        // The trial starts only after the user confirms; days is captured at the time of the
        // click.
        confirm(Translator.format("Try the landscape free for {0} days?", days)) {
            LandscapeLicense.startTrial(info, days)
            toast(Translator.format("The landscape is yours for {0} days", days))
            updateButtons()
        }
    }

    fun onCoverClick() = onHeaderClick()

    /**
     * A tap on the picture selects the landscape, or offers to unlock it.
     */
    fun onHeaderClick() = onPrimaryButtonClick()

    /**
     * Also reached through the ad listener for every rewarded-video result while this view model
     * lives. An unrewarded result only shows a toast; a rewarded one starts a REWARDED_DAYS trial
     * and refreshes the buttons.
     */
    fun onRewardedVideoResult(result: RewardedVideoResult) {
        val info = info() ?: return
        if (!result.isRewarded) {
            toast(Translator.get("No video is available now, try again later"))
            return
        }
        LandscapeLicense.startTrial(info, REWARDED_DAYS)
        toast(Translator.format("The landscape is yours for {0} days", REWARDED_DAYS))
        updateButtons()
    }

    /**
     * There are three outcomes: false without info, true at once when the manifest is already
     * present, otherwise a sync with the progress shown.
     */
    fun requestManifest() {
        val info = info()
        if (info == null) {
            onManifestLoaded?.invoke(false)
            return
        }
        if (info.hasManifest) {
            onManifestLoaded?.invoke(true)
            return
        }
        val task = info.syncToMainInfo()
        onShowProgress?.invoke(true)
        // The listener is added before start, so a quick finish is not missed. It reports true
        // only when the sync succeeded and the manifest is then present.
        task.onFinishSignal.addOnce {
            onShowProgress?.invoke(false)
            onManifestLoaded?.invoke(task.isSuccess && info.hasManifest)
        }
        task.start()
    }

    /**
     * Ids without a branch here, such as SHARE and SURPRISE, do nothing.
     */
    fun onMenuItemSelected(id: Int) {
        when (id) {
            ActionMenus.SELECT -> onPrimaryButtonClick()
            ActionMenus.EDIT -> onStartActivity?.invoke(
                ActivityRequest(EDIT_URI, params.with("landscapeId" to landscapeItem.getValue()?.landscapeId), EDIT_REQUEST)
            )
            ActionMenus.OPTIONS -> finish(RESULT_OPTIONS)
            ActionMenus.MENU -> finish(RESULT_MENU)
            ActionMenus.REPORT -> {
                val reasons = listOf(Translator.get("Inappropriate"), Translator.get("Spam"), Translator.get("Copyright"))
                // The dialog index picks the reason; for example, 1 gives Spam.
                pendingAction = { i -> toast(Translator.format("Thank you, the landscape is reported: {0}", reasons[i])) }
                actionDialogRequest.setValue(DialogRequest(null, reasons))
            }
            // Deleting still ends with RESULT_SELECT, marked by the isLandscapeDeleted extra.
            ActionMenus.DELETE -> confirm(Translator.get("Delete the landscape?")) { finish(RESULT_SELECT, "isLandscapeDeleted" to true) }
        }
    }

    fun onSurpriseItemSelected(id: String) = finish(RESULT_SURPRISE, "surpriseId" to id)

    private fun confirm(message: String, action: () -> Unit) {
        pendingConfirm = action
        confirmRequest.setValue(DialogRequest(message))
    }

    fun onConfirm() {
        val action = pendingConfirm ?: return
        pendingConfirm = null
        action()
    }

    fun onActionSelected(index: Int) {
        val action = pendingAction ?: return
        pendingAction = null
        action(index)
    }

    /**
     * options must hold a ToggleOption at index. The change is also stored on the info when the
     * info is known.
     */
    fun onOptionChanged(index: Int, checked: Boolean) {
        val option = options[index] as ToggleOption
        option.setChecked(checked)
        info()?.setBooleanAttribute(option.id, checked)
    }

    /**
     * The landscape editor came back: a changed landscape is shown again.
     */
    fun onLandscapeResult(result: LandscapeOrganizerResult) {
        // An unmodified result changes nothing.
        if (!result.isLandscapeModified) return
        setParams(params)
        toast(Translator.get("The landscape is saved"))
    }

    /**
     * Returns true, consuming the back press, only to close an open binding dialog.
     */
    fun onBackPressed(): Boolean {
        if (!geoBinding.show.getValue()) return false
        geoBinding.show.setValue(false)
        return true
    }

    /**
     * Drops only the callbacks that licence and ad events reach, so those events no longer touch
     * the destroyed view.
     */
    fun onViewDestroyed() {
        onRewardedVideoOffer = null
        onPrimaryButton = null
        onSecondaryButton = null
        onManifestLoaded = null
    }

    private fun select() = finish(RESULT_SELECT)

    /**
     * Ends the card with RESULT_OK: the organizer's [code] and the chosen landscape and binding
     * over the params it was opened with.
     */
    private fun finish(code: Int, vararg extra: Pair<String, Any?>) {
        // Without an item, nothing is finished.
        val item = landscapeItem.getValue() ?: return
        // Example: DELETE produces resultCode 0, selectedLandscapeId, geoLandscapeBinding and
        // isLandscapeDeleted true over the opening params.
        val data = params.with(
            "resultCode" to code,
            "selectedLandscapeId" to item.landscapeId,
            "geoLandscapeBinding" to geoBinding.selectedId.getValue(),
            *extra
        )
        // The Activity result is always RESULT_OK; the outcome is carried in resultCode.
        onFinish?.invoke(FinishData(Activity.RESULT_OK, data, item.landscapeId))
    }

    private fun toast(text: String) {
        onToast?.invoke(ToastMessage(text))
    }

    override fun onCleared() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        YoModel.ad.onRewardedVideoResult.remove(adListener)
    }

    /**
     * The RESULT_ codes are values of the resultCode extra; EDIT_REQUEST is the request code of
     * the editor launch.
     */
    companion object {
        const val REWARDED_DAYS = 3
        const val EDIT_REQUEST = 4
        const val EDIT_URI = "yowindow://landscape/edit"
        const val RESULT_SELECT = 0
        const val RESULT_SURPRISE = 14
        const val RESULT_MENU = 15
        const val RESULT_OPTIONS = 16
    }
}
