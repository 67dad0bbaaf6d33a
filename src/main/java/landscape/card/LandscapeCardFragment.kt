/*
 * Runs a landscape card screen as a RecyclerView whose ConcatAdapter stacks four parts: a header
 * with the cover, buttons, options and sign-in controls, then the comment rows, a load-more footer
 * and placeholder rows. Four view models drive it; most UI changes arrive as callbacks or observed
 * values from LandscapeCardViewModel and CoverViewModel, and user actions go back to them. The
 * adapter binds the header later, so coverView stays null until onHeaderViewBound runs, and the
 * header helpers either skip or throw while it is null. Sharing waits on the sharePending flag
 * until the cover image and manifest are ready.
 */
package landscape.card

import actions.ActionMenus
import ads.RewardedVideoController
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import base.BaseFragment
import base.GeoBindingDialog
import base.ListMenuItem
import base.TextInputDialog
import cardmodel.CoverViewModel
import cardmodel.LandscapeCardViewModel
import cardres.CardColors
import cardres.CardDimens
import cardres.CardIds
import cardres.CardLayouts
import cardui.ActivityRequest
import cardui.CardOption
import cardui.DialogRequest
import cardui.FinishData
import cardui.LoadingStatus
import cardui.ToastMessage
import cardui.ToggleOption
import cardview.CoverFragment
import cardview.FooterViewAdapter
import cardview.FooterViewHolder
import cardview.HeaderViewAdapter
import cardview.HeaderViewHolder
import cardview.LandscapeCoverShareController
import cardview.PlaceholderViewAdapter
import cardview.ServerInfoFragment
import carddata.CardMenuItem
import carddata.LandscapeItem
import com.google.android.material.button.MaterialButton
import commentlist.CommentsAdapterItem
import comments.CommentEditFragment
import comments.CommentsAdapter
import comments.CommentsFragment
import comments.ReplyFragment
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel
import commentsmodel.SignInViewModel
import commonres.CommonColors
import commonres.CommonDimens
import commonres.CommonDrawables
import platform.BuildFlags
import cover.CoverImageLoader
import decoration.CardItemDecoration
import device.DeviceInfo
import errors.ErrorReporter
import features.CommentsFeature
import fragments.FragmentUtils
import host.LandscapeId
import host.ListDialogs
import host.ListMenuAdapter
import host.ShareTask
import host.ShareTasks
import i18n.Translator
import insets.InsetsHelper
import intents.LandscapeIntents
import navigation.BackClickListener
import params.CardParams
import rs.core.MpLogger
import rs.core.event.EventListeners
import rs.core.log
import rs.core.logDebug
import rs.lib.mp.pixi.Size
import store.UnlockScreens
import uiutils.MenuTinter
import uiutils.ScreenMetrics
import utils.BundleMaps
import utils.MapBundles
import utils.MenuIcons
import utils.ToastDurations
import ui.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch

/**
 * Setup happens in this order: onCreate gets the view models and callbacks, doCreateView builds
 * the list and its adapters, and onViewCreated sets the card params and adds the child fragments.
 * The header's contents are wired only when the adapter binds it.
 */
class LandscapeCardFragment : BaseFragment() {
    private lateinit var viewModel: LandscapeCardViewModel
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var myLandscapeCoverShareController: LandscapeCoverShareController
    /**
     * Holds the rewarded video after it starts. onPause and onResume pause and resume its model,
     * and onDestroyView disposes it.
     */
    private var rewardedVideo: RewardedVideoController? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Set while a share click waits for the cover to load or the manifest to arrive.
     * onCoverLoadingFinished and onManifestLoaded either resume the share or drop it, and
     * onShareClick ignores clicks while the flag is set.
     */
    private var sharePending = false
    /**
     * Non-null only while the geo binding dialog is showing. onShowChanged compares it with the
     * requested state to skip repeated requests.
     */
    private var geoDialog: Dialog? = null
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    /**
     * Status bar color restored when the fragment is hidden. setupToolbar saves it only when the
     * current color differs from darkStatusBarColor, so a second header bind does not overwrite it
     * with the dark value.
     */
    private var savedStatusBarColor = 0
    /**
     * The bound header view. It is null before binding, after onDestroyView, and after a rotation
     * outside the dialog activity.
     */
    private var coverView: View? = null
    private lateinit var rootView: ViewGroup
    /**
     * Last seen configuration orientation. It starts at -1 and is set in onCreate, so
     * onConfigurationChanged can tell a rotation from other configuration changes.
     */
    private var orientation = -1
    /**
     * Loads the square cover thumbnail in the non-portrait layout. It is disposed before each new
     * load and in onDestroyView.
     */
    private var shareController: CoverImageLoader? = null
    private val darkStatusBarColor = -0x1000000
    /**
     * Side of the square cover thumbnail in pixels, 1.5 times the base screen size: a base of 400
     * gives 600. It is computed on first use, so it needs an attached context.
     */
    private val maxCoverSize: Int by lazy { (ScreenMetrics.getBaseSize(requireContext()) * 1.5f).toInt() }

    init {
        setLogTag("LandscapeOrganizer::LandscapeCardFragment")
    }

    /**
     * Throws if the value is null. Otherwise a signed-in user sees the logout button and a
     * signed-out user sees the login button, never both.
     */
    private val signedInListener: (Boolean?) -> Unit = { isSignedIn ->
        val signedIn = checkNotNull(isSignedIn)
        ViewUtils.setVisible(signInButton(), signedIn)
        ViewUtils.setVisible(loginButton(), !signedIn)
    }
    private val commentsListener: (List<*>) -> Unit = { onCommentsLoaded() }

    /**
     * Throws on a null value. Otherwise it shows or hides the same progress view that the share
     * flow uses.
     */
    private val progressListener: (Boolean?) -> Unit = { isBusy ->
        if (checkNotNull(isBusy)) {
            showPleaseWait()
        } else {
            hideProgress()
        }
    }
    /**
     * These are fields so initCover can remove these exact listener instances before
     * addCoverFragment adds them again.
     */
    private val coverLoadingObserver = EventListeners.create<Boolean> { isLoading: Boolean -> onCoverLoading(isLoading) }
    private val coverLoadedObserver = EventListeners.create<Boolean> { isLoaded -> onCoverLoadingFinished(isLoaded) }

    /**
     * If ads are turned off in the build or cannot be requested, the view model gets a result
     * right away and no video is created. Otherwise the controller is kept so the lifecycle
     * methods can pause, resume and dispose it.
     */
    private fun showRewardedVideo() {
        val activity = requireActivity()
        if (BuildFlags.adsDisabled || !YoModel.ad.canRequestAds) {
            val result = RewardedVideoResult(1)
            viewModel.onRewardedVideoResult(result)
            return
        }
        val video = RewardedVideoController(activity)
        video.getViewModel().onFinish.addListener { onRewardedVideoFinished(video) }
        video.start()
        rewardedVideo = video
    }

    private fun onShowChanged(show: Boolean?) {
        val isShown = checkNotNull(show)
        // Returns when the dialog's presence already matches the request. After a dismiss,
        // onGeoDialogDismissed clears geoDialog and sets show to false, and that false arrives
        // here with geoDialog null, so the method returns without acting.
        if (geoDialog != null == isShown) return
        if (!isShown) {
            geoDialog?.dismiss()
            return
        }
        val dialogModel = viewModel.getGeoBindingModel()
        val activity = requireActivity()
        val builder = GeoBindingDialog(dialogModel, activity)
        builder.cancelable = true
        val dialog = builder.create()
        dialog.setOnDismissListener { onGeoDialogDismissed() }
        dialog.show()
        geoDialog = dialog
    }

    /**
     * Keeps the model's show flag in step when the user closes the dialog, so a later true value
     * opens it again.
     */
    private fun onGeoDialogDismissed() {
        geoDialog = null
        viewModel.getGeoBindingModel().show.setValue(false)
    }

    private fun onPropertyClick() {
        viewModel.getGeoBindingModel().show.setValue(true)
    }

    private fun hideProgress() {
        ViewUtils.setVisible(progressView(), false)
    }

    private fun progressView(): ProgressView {
        return rootView.findViewById<View>(CardIds.progressView) as ProgressView
    }

    /**
     * Hides the row when the card has no binding. The summary shows the label of the currently
     * selected item, and selectItem updates it later.
     */
    private fun bindPropertyView() {
        val padding = resources.getDimensionPixelSize(CommonDimens.paddingMedium)
        bindingProperty.setTopBottomPadding(padding)
        bindingProperty.setTitle(viewModel.getGeoBindingModel().title)
        ViewUtils.setVisible(bindingProperty, viewModel.hasBinding())
        val item = viewModel.getGeoBindingModel().findSelectedItem()
        bindingProperty.setSummary(item.label)
        bindingProperty.setOnClickListener { onPropertyClick() }
    }

    /**
     * Before the header is bound only applyLandscapeInfo runs, and it returns at once while
     * coverView is null. In portrait the item goes to the cover view model; otherwise the
     * thumbnail is loaded again.
     */
    private fun onLandscapeInfo(item: LandscapeItem?) {
        val item2 = checkNotNull(item)
        if (coverView != null) {
            if (isPortrait()) {
                coverViewModel.setItem(item2)
            } else {
                setupCoverImage()
            }
        }
        applyLandscapeInfo(item2)
    }

    /**
     * Returning true consumes the finger-up that closes an open reply panel, so the list does not
     * handle that same touch.
     */
    private fun handleTouch(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP && replyFragment().isOpen()) {
            replyFragment().close()
            return true
        }
        return false
    }

    /**
     * Called only when comments are enabled. It ties the comments section's visibility to the
     * reply panel and connects the comments fragment to the list and its adapter.
     */
    private fun initComments() {
        replyFragment().setOnVisibilityChange { visible -> ViewUtils.setVisibleOrInvisible(commentsSection(), visible) }
        commentsFragment().bind(recyclerView(), commentsAdapter())
    }

    /**
     * RecyclerView throws if an adapter changes during a layout pass. While isComputingLayout is
     * true, the footer update is posted to run after the pass.
     */
    private fun onCommentLoadingStatusChange(status: LoadingStatus) {
        if (recyclerView().isComputingLayout) {
            logDebug(
                "LandscapeOrganizer::LandscapeCardFragment",
                "onCommentLoadingStatusChange: isComputingLayout=" + recyclerView().isComputingLayout
            )
            // The footer can't be changed while the list is laid out
            recyclerView().post { footerAdapter().setLoadingStatus(status) }
        } else {
            footerAdapter().setLoadingStatus(status)
        }
    }

    /**
     * Uses the same deferral as the loading status, for the same reason.
     */
    private fun onCommentsError(message: String?) {
        if (recyclerView().isComputingLayout) {
            recyclerView().post { footerAdapter().setMessage(message) }
        } else {
            footerAdapter().setMessage(message)
        }
    }

    /**
     * Requires a loaded item that has comments and the comments feature turned on.
     */
    private fun setupCommentsIfEnabled() {
        val item = viewModel.getLandscapeItem().getValue()
        if (item != null && item.hasComments() && CommentsFeature.isEnabled()) {
            initComments()
        }
    }

    /**
     * Only acts when a share is pending. If the cover loaded but the manifest is missing, it
     * requests the manifest and returns before clearing sharePending, so onManifestLoaded can
     * finish the share. A failed load shows the generic error and drops the share.
     */
    private fun onCoverLoadingFinished(loaded: Boolean) {
        log("LandscapeOrganizer::LandscapeCardFragment", "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        val item = viewModel.getLandscapeItem().getValue() ?: return
        if (sharePending) {
            if (loaded) {
                val info = checkNotNull(item.info)
                if (!info.hasManifest) {
                    requestManifest()
                    return
                }
                startShare()
            } else {
                showError()
            }
        }
        sharePending = false
    }

    /**
     * Cover loading progress is shown only while a share is waiting on it.
     */
    private fun onCoverLoading(loading: Boolean) {
        log("LandscapeOrganizer::LandscapeCardFragment", "onCoverLoading: loading=$loading isSharePending=$sharePending")
        if (!sharePending) {
            sharePending = false
            return
        }
        ViewUtils.setVisible(progressView(), loading)
    }

    /**
     * With no message, it shows the translated generic error text.
     */
    private fun showError(message: String? = null) {
        val message2 = message ?: Translator.get("Error")
        Toast.makeText(activity, message2, Toast.LENGTH_SHORT).show()
    }

    private fun showPleaseWait() {
        val text = Translator.get("Please wait...")
        progressView().text = text
        progressView().isCancelable = false
        ViewUtils.setVisible(progressView(), true)
    }

    /**
     * Phones and restricted mode always count as portrait, whatever the real orientation. Other
     * devices read the orientation from the application context's current configuration.
     */
    private fun isPortrait(): Boolean {
        val isPhone = DeviceInfo.isPhone() || DeviceInfo.isRestrictedMode()
        if (isPhone) {
            return true
        }
        val context = AppContext.getInstance().getContext()
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Marks the share as pending first, so the manifest callback resumes it instead of only
     * updating the menu.
     */
    private fun requestManifest() {
        sharePending = true
        viewModel.requestManifest()
    }

    private fun onShareTitle(title: String?) {
        showError(title)
    }

    private fun onShareLoaded(busy: Boolean) {
        ViewUtils.setVisible(progressView(), busy)
    }

    /**
     * Uses the same request code as the share task path in onShareTaskFinished.
     */
    private fun onShareIntent(intent: Intent) {
        startActivityForResult(intent, 11)
    }

    /**
     * Does nothing if the params, their map or the converted bundle is null. The request's uri and
     * params become a landscape intent, started for a result under the request's own code.
     */
    private fun startActivityRequest(request: ActivityRequest) {
        val params = request.params ?: return
        val map = params.toMap() ?: return
        val bundle = MapBundles.toBundle(map) ?: return
        val uri = Uri.parse(request.uri)
        startActivityForResult(LandscapeIntents.createIntent(requireContext(), uri, bundle), request.requestCode)
    }

    /**
     * Sizes the thumbnail to a square of maxCoverSize and limits the title to that width minus
     * padding on both sides. For example, 600 minus 2 × 16 gives a 568 pixel title. Any previous
     * loader is disposed before the new one is stored.
     */
    private fun setupCoverImage() {
        val thumb = findThumbView() ?: return
        val item2 = viewModel.getLandscapeItem().getValue() ?: return
        shareController?.dispose()
        titleView()?.maxWidth = maxCoverSize - resources.getDimensionPixelSize(CommonDimens.paddingMedium) * 2
        val params = thumb.layoutParams
        params.width = maxCoverSize
        params.height = maxCoverSize
        thumb.layoutParams = params
        val imageListener = EventListeners.create<Bitmap?> { bitmap -> setBitmap(thumb, bitmap) }
        val controller = CoverImageLoader(requireContext())
        controller.setSize(Size(maxCoverSize.toFloat(), maxCoverSize.toFloat()))
        controller.onBitmapReady.addListener(imageListener)
        controller.load(item2)
        shareController = controller
        findCoverClickTarget().setOnClickListener { onCoverClick() }
    }

    /**
     * A null bitmap keeps whatever image is already shown.
     */
    private fun setBitmap(thumb: ImageView, bitmap: Bitmap?) {
        if (bitmap == null) return
        thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        thumb.setImageBitmap(bitmap)
    }

    private fun onCoverClick() {
        viewModel.onCoverClick()
    }

    /**
     * Only Yes reaches the view model; No just closes the dialog.
     */
    private fun showConfirmDialog(request: DialogRequest) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(request.message)
        val handleOk = { _: DialogInterface, _: Int -> viewModel.onConfirm() }
        val handleCancel = { _: DialogInterface, _: Int -> Unit }
        builder.setPositiveButton(Translator.get("Yes"), handleOk)
        builder.setNegativeButton(Translator.get("No"), handleCancel)
        builder.create().show()
    }

    /**
     * An id with no matching item sets the summary to null.
     */
    private fun selectItem(selectedId: String) {
        val list = viewModel.getGeoBindingModel().items
        val q = list.firstOrNull { it.id == selectedId }
        bindingProperty.setSummary(q?.label)
    }

    /**
     * Throws if the request carries no actions. The chosen index goes back to the view model
     * unchanged.
     */
    private fun showActionDialog(request: DialogRequest) {
        val actions = checkNotNull(request.actions)
        val activity = requireActivity()
        ActionMenus.createChoiceDialog(activity, actions) { index -> viewModel.onActionSelected(index) }.show()
    }

    /**
     * Returns silently if the item, its info, manifest or surprise menu is missing. The list rows
     * are built in the same order as the manifest children, so a row index is also the child index
     * used in onSurpriseItem.
     */
    private fun showSurpriseMenu() {
        val list = ArrayList<ListMenuItem>()
        val item = viewModel.getLandscapeItem().getValue() ?: return
        val info = item.info ?: return
        val manifest = info.manifest ?: return
        val children = manifest.surpriseMenuUi?.children ?: return
        for (lsItem in children) {
            val item2 = ListMenuItem(lsItem.id, null, Translator.get(lsItem.label))
            item2.emoji = lsItem.emoji
            list.add(item2)
        }
        val activity = requireActivity()

        ListDialogs.create(activity, ListMenuAdapter(activity, list), { i -> onSurpriseItem(children, i) }).show()
    }

    private fun onSurpriseItem(children: List<LandscapeSurpriseMenuItem>, i: Int) {
        val id = children[i].id
        viewModel.onSurpriseItemSelected(id)
    }

    /**
     * Restricted mode opens the alternative unlock screen instead of the normal one.
     */
    private fun showUnlockScreen() {
        log("LandscapeOrganizer::LandscapeCardFragment", "showUnlockScreen")
        val activity = requireActivity()
        if (DeviceInfo.isRestrictedMode()) {
            UnlockScreens.openAlternative(activity)
        } else {
            UnlockScreens.open(activity, 1, -1)
        }
    }

    /**
     * Clears the pending flag and attaches the controller callbacks again on each share. Errors
     * are shown as a toast, progress toggles the progress view, and the resulting intent is
     * started for a result.
     */
    private fun startShare() {
        log("LandscapeOrganizer::LandscapeCardFragment", "startShare")
        sharePending = false
        val shareCtl = myLandscapeCoverShareController
        shareCtl.onError = { s: String -> onShareTitle(s) }
        shareCtl.onProgress = { b: Boolean -> onShareLoaded(b) }
        shareCtl.onShareIntent = { intent: Intent -> onShareIntent(intent) }
        val item = viewModel.getLandscapeItem().getValue() ?: return
        shareCtl.share(item)
    }

    /**
     * The fragment arguments are put into the result intent first and the data bundle after them.
     * Any key present in both takes the value from data, because putExtras overwrites existing
     * keys.
     */
    private fun finishWithCode(code: Int, data: Bundle, uri: Uri?) {
        log("LandscapeOrganizer::LandscapeCardFragment", "finishWithCode: code=$code")
        val activity = requireActivity()
        val intent = Intent()
        val args = arguments
        if (args != null) {
            intent.putExtras(args)
        }
        intent.putExtras(data)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    /**
     * A null uri string leaves the intent's data unset.
     */
    private fun onFinish(data: FinishData) {
        val code = data.getResultCode()
        val bundle = MapBundles.toBundle(data.getParams().toMap())
        val uri = data.getUri()
        finishWithCode(code, bundle, if (uri != null) Uri.parse(uri) else null)
    }

    private fun onProgressChange(show: Boolean) {
        if (show) {
            showPleaseWait()
        } else {
            hideProgress()
        }
    }

    private fun showToast(message: ToastMessage) {
        Toast.makeText(requireActivity(), message.text, ToastDurations.toAndroid(message.duration)).show()
    }

    private fun recyclerView(): RecyclerView {
        return rootView.findViewById<View>(R.id.recycler_view) as RecyclerView
    }

    /**
     * Returns null until the header is bound. It also sets the bold typeface on every lookup.
     */
    private fun titleView(): TextView? {
        val header = coverView
        if (header == null) return null
        val tv = header.findViewById<View>(CardIds.coverTitle) as TextView?
        if (tv == null) return null
        tv.typeface = Typeface.DEFAULT_BOLD
        return tv
    }

    /**
     * The title is hidden when it is null or empty, and clicking it is forwarded to the cover view
     * model.
     */
    private fun onCoverTitle(title: String?) {
        titleView()?.let { ViewUtils.setVisible(it, !title.isNullOrEmpty()) }
        titleView()?.text = title
        titleView()?.setOnClickListener { coverViewModel.onTitleClick() }
    }

    private fun badgeContainer(): ViewGroup? {
        return coverView?.findViewById(CardIds.badgeContainer)
    }

    private fun noticeView(): View? {
        return coverView?.findViewById(CardIds.noticeView)
    }

    private fun statusView(): View? {
        return coverView?.findViewById(CardIds.statusView)
    }

    private fun onNoticeVisibilityChange(visible: Boolean) {
        noticeView()?.visibility = if (visible) View.VISIBLE else View.GONE
        updateBadgeContainer()
    }

    private fun onStatusVisibilityChange(visible: Boolean) {
        statusView()?.visibility = if (visible) View.VISIBLE else View.GONE
        updateBadgeContainer()
    }

    // The container is shown while any of its badges is visible
    private fun updateBadgeContainer() {
        val container = badgeContainer() ?: return
        val visible = noticeView()?.visibility == View.VISIBLE || statusView()?.visibility == View.VISIBLE
        container.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Throws if the header is not bound or lacks the section, so callers must run after
     * onHeaderViewBound has set coverView.
     */
    private fun commentsSection(): View {
        return checkNotNull(coverView?.findViewById(CardIds.commentsSection))
    }

    /**
     * Only outside portrait does the button take 60% of the width left beside the cover. For
     * example, a 1600 pixel window minus a 600 pixel cover leaves 1000, so the button gets 600.
     */
    private fun adjustButtonWidth(view: View) {
        if (!isPortrait()) {
            val width = requireActivity().window.decorView.width - maxCoverSize
            val params = view.layoutParams
            params.width = (width * 0.6f).toInt()
            view.layoutParams = params
        }
    }

    private fun findThumbView(): ImageView? {
        return findCoverClickTarget().findViewById(CardIds.coverImage)
    }

    /**
     * Throws when the header is not bound. The thumbnail image is looked up inside this view.
     */
    private fun findCoverClickTarget(): View {
        return checkNotNull(coverView?.findViewById(CardIds.coverClickArea))
    }

    private fun onRewardedVideoFinished(video: RewardedVideoController?) {
        rewardedVideo = video
    }

    /**
     * In the rd logging mode, a signed-out user gets the login button here as well. Resetting the
     * placeholder count to zero removes the padding rows that doCreateView added.
     */
    private fun onCommentsLoaded() {
        if (MpLogger.rd) {
            if (!commentsViewModel.getSignedIn().getValue()) {
                ViewUtils.setVisibleOrInvisible(loginButton(), true)
            }
        }
        // Real comments replace the placeholder rows added for scroll-to-comments, after the
        // layout pass like the footer's changes when they come during one.
        if (recyclerView().isComputingLayout) {
            recyclerView().post { placeholderAdapter().setPlaceholderCount(0) }
        } else {
            placeholderAdapter().setPlaceholderCount(0)
        }
    }

    /**
     * Throws on a null item and returns while the header is unbound. Each call rebuilds the
     * toggles from scratch. The index is taken over all options, so an option that is not a toggle
     * still uses up an index that onOptionChanged would see.
     */
    private fun applyLandscapeInfo(item: LandscapeItem?) {
        checkNotNull(item)
        val header = coverView ?: return
        val container = header.findViewById<ViewGroup>(CardIds.optionsContainer) ?: return
        val options = viewModel.getOptions()
        if (options.isEmpty()) {
            ViewUtils.setVisible(container, false)
            return
        }
        ViewUtils.setVisible(container, true)
        container.removeAllViews()
        options.forEachIndexed { index, option ->
            if (option is ToggleOption) {
                val toggle = YoSwitch(requireContext())
                toggle.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                toggle.setSummary(null)
                toggle.setText(option.label)
                toggle.setChecked(option.isChecked())
                toggle.setOnCheckedChangeListener { _, checked -> viewModel.onOptionChanged(index, checked) }
                container.addView(toggle)
            }
        }
    }

    /**
     * The offset puts the item's bottom a margin above the list's bottom. For example, height 1800
     * − item 300 − margin 40 gives 1460. One is added to the comment index to get the list
     * position, because the header adapter comes first. An item with no view, or one too tall to
     * fit, is not scrolled.
     */
    private fun scrollItemToBottom(type: Int) {
        val item2 = commentsAdapter().getItem(type) as CommentsAdapterItem

        log("LandscapeOrganizer::LandscapeCardFragment", "scrollItemToTheBottom: scroll to item ${item2.getKey()}")
        val holder = item2.getViewHolder()
        val offset: Int
        if (holder != null) {
            offset = recyclerView().height - holder.itemView.height - resources.getDimensionPixelSize(CommonDimens.scrollBottomMargin)
        } else {
            offset = 0
        }
        if (offset > 0) {
            val lm = recyclerView().layoutManager as LinearLayoutManager
            lm.scrollToPositionWithOffset(type + 1, offset)
        }
    }

    /**
     * If the item has no view yet, it waits for a layout, scrolls the item to the top so a view
     * exists, then waits for a second layout to align it to the bottom and run onScrolled.
     * Otherwise both happen at once.
     */
    private fun scrollToItem(position: Int, onScrolled: () -> Unit) {
        val item = commentsAdapter().getItem(position) as CommentsAdapterItem
        if (item.getViewHolder() == null) {
            // The item has no view yet, bring it on screen first
            ViewUtils.onNextLayout(recyclerView()) {
                val lm = recyclerView().layoutManager as LinearLayoutManager
                lm.scrollToPositionWithOffset(position + 1, 0)
                ViewUtils.onNextLayout(recyclerView()) {
                    scrollItemToBottom(position)
                    onScrolled()
                }
            }
            return
        }
        scrollItemToBottom(position)
        onScrolled()
    }

    /**
     * After the comment is in place, the reply panel opens. The alignment is queued again for the
     * next layout, which comes after the panel opens, so the comment stays above it.
     */
    private fun onReply(position: Int, item: CommentItem) {
        val title = Translator.format("Reply to {0}", item.getAuthor().getName())
        scrollToItem(position) {
            ViewUtils.onNextLayout(recyclerView()) {
                val view = recyclerView()
                val height = recyclerView().height
                log("LandscapeOrganizer::LandscapeCardFragment", "onGlobalLayout: $view $height")
                scrollItemToBottom(position)
            }
            replyFragment().open(item, title)
        }
    }

    /**
     * The adapter indexes follow the order of addAdapter calls in doCreateView: 0 is the header, 1
     * the comments, 2 the footer and 3 the placeholders.
     */
    private fun commentsAdapter(): CommentsAdapter {
        val adapter = concatAdapter().adapters[1]
        return adapter as CommentsAdapter
    }

    private fun footerAdapter(): FooterViewAdapter {
        val adapter = concatAdapter().adapters[2]
        return adapter as FooterViewAdapter
    }

    private fun placeholderAdapter(): PlaceholderViewAdapter {
        val adapter = concatAdapter().adapters[3]
        return adapter as PlaceholderViewAdapter
    }

    /**
     * Throws if the list has no adapter yet, which is the case before doCreateView has set one.
     */
    private fun concatAdapter(): ConcatAdapter {
        val adapter = checkNotNull(recyclerView().adapter)
        return adapter as ConcatAdapter
    }

    /**
     * coverView must be set first, because every header helper used below reads it. This method
     * can run again when the adapter rebinds the header, so listeners are guarded against
     * duplicates. If no landscape item is loaded yet, only coverView is stored.
     */
    private fun onHeaderViewBound(view: View) {
        log("LandscapeOrganizer::LandscapeCardFragment", "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        coverView = view
        val item = viewModel.getLandscapeItem().getValue() ?: return
        ViewUtils.setVisibleOrInvisible(commentsSection(), item.hasComments() && CommentsFeature.isEnabled())
        setupToolbar()
        initCover(view)
        setTitle(viewModel.title)
        applyLandscapeInfo(viewModel.getLandscapeItem().getValue())
        updateMenu()
        signInButton().text = Translator.get("Logout")
        signInButton().setOnClickListener { commentsViewModel.logout() }
        loginButton().text = Translator.get("Login")
        loginButton().setOnClickListener { signInViewModel.signIn() }
        regionButton().text = Translator.get("Region")
        regionButton().setOnClickListener { commentsViewModel.onRegionClick() }
        ViewUtils.setVisibleOrInvisible(loginButton(), false)
        ViewUtils.setVisible(signInButton(), false)
        ViewUtils.setVisible(regionButton(), BuildFlags.regionButtonEnabled)
        // Waits until the comments section has a position, then scrolls by its negative top to
        // bring it to the top of the list. The placeholder rows make the list long enough for
        // this.
        if (isScrollToComments()) {
            ViewUtils.onNextLayout(commentsSection()) {
                val lm = recyclerView().layoutManager as LinearLayoutManager
                lm.scrollToPositionWithOffset(0, -commentsSection().top)
            }
        }
        commentsViewModel.setOnRequestName { initialValue -> showNameDialog(initialValue) }
        // The isObserving checks stop repeated header binds from registering the same listener
        // twice.
        if (!commentsViewModel.getSignedIn().isObserving(signedInListener)) {
            commentsViewModel.getSignedIn().observe(signedInListener)
        }
        commentsViewModel.setOnReply { position, comment -> onReply(position, comment) }
        if (!commentsViewModel.getProgress().isObserving(progressListener)) {
            commentsViewModel.getProgress().observe(progressListener)
        }
        if (!commentsViewModel.getComments().isObserving(commentsListener)) {
            commentsViewModel.getComments().observe(commentsListener)
        }
        signInViewModel.setOnBusy { busy -> signInButton().isEnabled = !busy }
        // The binding row is always looked up, but it is filled only when the card has a binding.
        bindingProperty = view.findViewById(CardIds.bindingProperty)
        if (viewModel.hasBinding()) {
            bindPropertyView()
        }
        addServerInfo(view)
        if (item.hasComments() && CommentsFeature.isEnabled()) {
            findCommentEdit().attach(commentsSection())
        }
        setupCommentsIfEnabled()
        viewModel.onHeaderBound()
    }

    /**
     * The entered name goes to the comments model; cancelling is reported separately.
     */
    private fun showNameDialog(initialValue: String) {
        val dialog = TextInputDialog(requireActivity())
        dialog.onCancel = { commentsViewModel.onNameCancelled() }
        dialog.onSubmit = { name -> commentsViewModel.setUserName(name) }
        dialog.create(Translator.get("Enter your name"), Translator.get("Name"), initialValue, 16).show()
    }

    /**
     * A hidden option only hides the button; its old label and click handler stay in place.
     */
    private fun updatePrimaryButton(option: CardOption) {
        val header = coverView ?: return
        val button = header.findViewById<MaterialButton>(CardIds.primaryButton) ?: return
        ViewUtils.setVisible(button, option.isVisible)
        if (option.isVisible) {
            button.icon = null
            button.text = option.label
            button.setOnClickListener { viewModel.onPrimaryButtonClick() }
        }
    }

    /**
     * Same as the primary button, except for the fixed secondary icon.
     */
    private fun updateSecondaryButton(option: CardOption) {
        val header = coverView ?: return
        val button = header.findViewById<MaterialButton>(CardIds.secondaryButton) ?: return
        ViewUtils.setVisible(button, option.isVisible)
        if (option.isVisible) {
            button.text = option.label
            button.icon = ContextCompat.getDrawable(requireContext(), CommonDrawables.secondaryIcon)
            button.setOnClickListener { viewModel.onSecondaryButtonClick() }
        }
    }

    /**
     * Returns while the header is unbound. When visible, the offer text, label and icon are set
     * again each time, and the button width is adjusted for wide layouts.
     */
    private fun showRewardedVideoOffer(visible: Boolean) {
        val header = coverView ?: return
        val separator = header.findViewById<View>(CardIds.videoOfferSeparator)
        ViewUtils.setVisible(separator, visible)
        header.findViewById<ViewGroup>(CardIds.videoOfferSection).visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            val text = header.findViewById<TextView>(CardIds.videoOfferText)
            text.text = Translator.rewardedVideoOffer(3)
            val button = header.findViewById<MaterialButton>(CardIds.videoOfferButton)
            button.text = Translator.watchVideoLabel()
            button.icon = ContextCompat.getDrawable(requireContext(), CommonDrawables.videoIcon)
            button.setOnClickListener { showRewardedVideo() }
            adjustButtonWidth(button)
        }
    }

    /**
     * A pending share takes priority: it resumes or fails, and the menu and cover updates are
     * skipped for that call. Without one, the menu is rebuilt and the cover model gets the loaded
     * info.
     */
    private fun onManifestLoaded(loaded: Boolean) {
        if (sharePending) {
            log("LandscapeOrganizer::LandscapeCardFragment", "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (loaded) {
                startShare()
                return
            }
            showError()
            return
        }
        val item = viewModel.getLandscapeItem().getValue() ?: return
        updateMenu()
        val info = item.info ?: return
        coverViewModel.onManifestLoaded(info)
    }

    /**
     * Throws if no landscape item is loaded.
     */
    private fun onShareClick() {
        log("LandscapeOrganizer::LandscapeCardFragment", "onShareClick")
        // Only one share may be waiting at a time. A second click while one is pending is ignored.
        if (sharePending) return
        val item = checkNotNull(viewModel.getLandscapeItem().getValue())
        if (!LandscapeInfo.isContentUrl(item.landscapeId) && !LandscapeInfo.isLocal(item.landscapeId)) {
            val isLoading = coverViewModel.getLoading().getValue()
            val isLoaded = coverViewModel.getLoaded().getValue()
            log("LandscapeOrganizer::LandscapeCardFragment", "onShareClick: isLoading=$isLoading isLoaded=$isLoaded")
            // The share waits until the cover and the manifest are ready
            if (coverViewModel.getLoading().getValue()) {
                sharePending = true
            } else if (!coverViewModel.getLoaded().getValue()) {
                sharePending = true
                coverViewModel.load()
            } else {
                val info = checkNotNull(item.info)
                if (!info.hasManifest) {
                    sharePending = true
                    requestManifest()
                }
            }
            if (sharePending) {
                ViewUtils.setVisible(progressView(), true)
                return
            }
            startShare()
            return
        }
        // Content-url and local landscapes skip the cover wait and share through a one-shot share
        // task.
        ViewUtils.setVisible(progressView(), true)
        val task = ShareTasks.createShareTask(landscapeInfo())
        task.onFinishSignal.addOnce { onShareTaskFinished(task) }
        task.start()
    }

    /**
     * The progress view hides either way. A task with no intent ends quietly.
     */
    private fun onShareTaskFinished(task: ShareTask) {
        ViewUtils.setVisible(progressView(), false)
        val intent = task.getIntent() ?: return
        startActivityForResult(intent, 11)
    }

    private fun landscapeInfo(): LandscapeInfo {
        return checkNotNull(viewModel.getLandscapeItem().getValue()?.info)
    }

    /**
     * False when the arguments are missing or lack the flag.
     */
    private fun isScrollToComments(): Boolean {
        return arguments?.getBoolean("scrollToComments") == true
    }

    /**
     * Returns while the header is unbound. The header's toolbar becomes the activity's action bar.
     * Only in portrait does it get the card background, tinted children and the dark status bar.
     */
    private fun setupToolbar() {
        val header = coverView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = header.findViewById(CardIds.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        val isPortrait = this.isPortrait()
        if (isPortrait) {
            toolbar.setBackgroundColor(ContextCompat.getColor(activity, CardColors.toolbarBackground))
            tintToolbarChildren()
        }
        if (isPortrait) {
            if (activity.window.statusBarColor != this.darkStatusBarColor) {
                this.savedStatusBarColor = activity.window.statusBarColor
            }
            activity.window.statusBarColor = this.darkStatusBarColor
        }
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The view model may consume the back press before the base class handles it.
     */
    override fun onBackPressed(): Boolean {
        if (viewModel.onBackPressed()) return true
        return super.onBackPressed()
    }

    /**
     * Called from setupToolbar and again after the menu is built, so that items added later are
     * tinted too.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        val size = toolbar.childCount
        for (i in 0..<size) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, CommonColors.toolbarItemBackground))
        }
    }

    /**
     * Portrait uses a child CoverFragment in the header; other layouts load a thumbnail directly.
     */
    private fun initCover(view: View) {
        // The listeners are removed before addCoverFragment adds them again, so repeated header
        // binds do not stack listeners.
        coverViewModel.getLoading().removeListener(coverLoadingObserver)
        coverViewModel.getLoaded().removeListener(coverLoadedObserver)
        shareController?.dispose()
        if (isPortrait()) {
            addCoverFragment(view as ViewGroup)
            return
        }
        setupCoverImage()
    }

    /**
     * Any earlier CoverFragment is removed by tag before a new one is added, so a rebind leaves
     * only one. A fresh placeholder view is inflated into the cover container and handed to the
     * fragment to fill. The cover listeners are added back here after initCover removed them.
     */
    private fun addCoverFragment(headerView: ViewGroup) {
        val key = "CoverFragment"
        FragmentUtils.removeByTag(childFragmentManager, key)
        val item = viewModel.getLandscapeItem().getValue() ?: return
        val coverFragment = CoverFragment.newInstance(item)
        childFragmentManager.beginTransaction().add(coverFragment, key).commit()
        val inflater = ViewUtils.getLayoutInflater(headerView)
        val layoutId = CardLayouts.coverPlaceholder
        val placeholderView = inflater.inflate(layoutId, headerView, false)
        val coverContainer = headerView.findViewById<ViewGroup>(CardIds.coverContainer)
        coverContainer.addView(placeholderView)
        headerView.setOnClickListener { onCoverGroupClick() }
        coverFragment.bindView(placeholderView)
        coverViewModel.getLoading().addListener(coverLoadingObserver)
        coverViewModel.getLoaded().addListener(coverLoadedObserver)
    }

    private fun onCoverGroupClick() {
        viewModel.onHeaderClick()
    }

    /**
     * The inflated view is measured against the fragment's root but placed in the header's
     * container. This requires the ServerInfoFragment added in onViewCreated to exist.
     */
    private fun addServerInfo(view: View) {
        if (!viewModel.hasServerInfo()) return
        val inflater = ViewUtils.getLayoutInflater(view)
        val layoutId = CardLayouts.serverInfo
        val parent = this.view as ViewGroup
        val serverInfoView = inflater.inflate(layoutId, parent, false) as ViewGroup
        val serverInfoContainer = view.findViewById<ViewGroup>(CardIds.serverInfoContainer)
        serverInfoContainer.addView(serverInfoView)
        serverInfoFragment().bindView(serverInfoView)
    }

    /**
     * These tag lookups cast without a null check, so they throw if the child fragment was never
     * added.
     */
    private fun findCommentEdit(): CommentEditFragment {
        return childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment
    }

    private fun commentsFragment(): CommentsFragment {
        return childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
    }

    private fun replyFragment(): ReplyFragment {
        return childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
    }

    private fun serverInfoFragment(): ServerInfoFragment {
        return childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    }

    private fun signInButton(): Button {
        return checkNotNull(coverView?.findViewById(CardIds.logoutButton))
    }

    private fun loginButton(): Button {
        return checkNotNull(coverView?.findViewById(CardIds.loginButton))
    }

    private fun regionButton(): Button {
        return checkNotNull(coverView?.findViewById(CardIds.regionButton))
    }

    /**
     * Removes every listener from both cover signals, not just this fragment's. The signed-in
     * observer is removed only if the comments model was created.
     */
    override fun doDestroy() {
        coverViewModel.getLoading().removeAll()
        coverViewModel.getLoaded().removeAll()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.getSignedIn().unobserve(signedInListener)
        }
        super.doDestroy()
    }

    /**
     * Any result code other than -1 is dropped before the data is parsed. A result with that code
     * must carry data, or checkNotNull throws. Only request code 4 reaches the view model.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != -1) return
        val data2 = checkNotNull(data)
        val result = LandscapeIntents.parseResult(data2)
        if (requestCode == 4) {
            viewModel.onLandscapeResult(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A real rotation outside the dialog activity clears coverView, so helpers skip the old header
     * until it is bound again. Refreshing the header adapter starts that rebind.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = orientation != newConfig.orientation
        log("LandscapeOrganizer::LandscapeCardFragment", "onConfigurationChanged: isPortrait=${isPortrait()}, orientationChanged=$orientationChanged")
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialog) {
            coverView = null
        }
        orientation = newConfig.orientation
        headAdapter().refresh()
    }

    private fun headAdapter(): HeaderViewAdapter {
        val adapter = concatAdapter().adapters[0]
        return adapter as HeaderViewAdapter
    }

    /**
     * SignInViewModel is taken from the activity's provider, so it is shared with the activity;
     * the other three models belong to this fragment. The cover title and badge observers are set
     * here, before any view exists, so their handlers skip the UI while coverView is null.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        val vm = ViewModelProvider(this).get(LandscapeCardViewModel::class.java)
        viewModel = vm
        vm.getConfirmRequest().observe { request -> showConfirmDialog(request) }
        vm.setOnShowProgress { show -> onProgressChange(show) }
        vm.setOnFinish { data -> onFinish(data) }
        vm.setOnToast { message -> showToast(message) }
        vm.getActionDialogRequest().observe { request -> showActionDialog(request) }
        vm.setOnShowUnlockScreen { showUnlockScreen() }
        val activity = requireActivity()
        commentsViewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
        val coverVm = ViewModelProvider(this).get(CoverViewModel::class.java)
        coverViewModel = coverVm
        coverVm.title.observe { s -> onCoverTitle(s) }
        coverVm.noticeVisible.observe { b -> onNoticeVisibilityChange(b) }
        coverVm.statusVisible.observe { b -> onStatusVisibilityChange(b) }
        signInViewModel = ViewModelProvider(activity).get(SignInViewModel::class.java)
        setHasMenu(true)
        vm.setOnStartActivity { request -> startActivityRequest(request) }
    }

    /**
     * Restricted mode shows no menu. Primary items are added in a first pass and always shown as
     * actions with iconColor; the rest are added in a second pass and kept in the overflow with
     * the theme tint.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceInfo.isRestrictedMode()) {
            return
        }
        menu.clear()
        val iconColor = -1
        val menuData = viewModel.getMenu().getValue()
        val activity = requireActivity()
        for (actionsData in menuData.actions.getItems()) {
            val itemDataItem = actionsData as CardMenuItem
            if (itemDataItem.isPrimary) {
                val itemTitle = itemDataItem.title
                val item_2 = menu.add(0, itemDataItem.id, 1, itemTitle)
                val iconTexture = ActionMenus.getIconId(itemDataItem.id)
                item_2.icon = MenuIcons.create(activity, iconTexture, iconColor)
                item_2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        for (actionsData2 in menuData.actions.getItems()) {
            val itemDataItem2 = actionsData2 as CardMenuItem
            if (!itemDataItem2.isPrimary) {
                val itemTitle2 = itemDataItem2.title
                val item_3 = menu.add(0, itemDataItem2.id, 1, itemTitle2)
                val iconTexture2 = ActionMenus.getIconId(itemDataItem2.id)
                val iconColor2 =
                    ContextCompat.getColor(
                        requireContext(),
                        CommonColors.menuIconTint
                    )
                item_3.icon = MenuIcons.create(activity, iconTexture2, iconColor2)
                item_3.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
        MenuTinter.apply(menu)
        tintToolbarChildren()
    }

    /**
     * Dismisses dialogs and disposes the share controller, thumbnail loader and rewarded video.
     * The comment observers are removed only when a header was bound, because only
     * onHeaderViewBound adds them.
     */
    override fun onDestroyView() {
        alertDialog?.dismiss()
        alertDialog = null
        myLandscapeCoverShareController.dispose()
        shareController?.dispose()
        shareController = null
        if (MpLogger.rd) {
            signInViewModel.dispose()
        }
        if (coverView != null) {
            commentsViewModel.getProgress().unobserve(progressListener)
            commentsViewModel.getComments().unobserve(commentsListener)
        }
        rewardedVideo?.dispose()
        rewardedVideo = null
        viewModel.getGeoBindingModel().show.unobserve(::onShowChanged)
        viewModel.getGeoBindingModel().selectedId.unobserve(::selectItem)
        viewModel.getLandscapeItem().unobserve(::onLandscapeInfo)
        viewModel.onViewDestroyed()
        coverView = null
        super.onDestroyView()
    }

    /**
     * Hiding restores the saved status bar color and unlocks the orientation. Showing again in
     * portrait brings back the dark color.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait: Boolean = isPortrait()
        if (hidden) {
            activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
        }
        if (isPortrait) {
            activity.window.statusBarColor = darkStatusBarColor
        }
    }

    /**
     * Ids 1 and the five listed values go straight to the view model. Id 2 opens the surprise list
     * and id 16 starts sharing; other ids go to the base class.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == 1) {
            viewModel.onMenuItemSelected(item.itemId)
            return true
        }
        if (itemId == 2) {
            showSurpriseMenu()
            return true
        }
        if (itemId == 16) {
            onShareClick()
            return true
        }
        if (itemId == 4096
            || itemId == 65536
            || itemId == 1048576
            || itemId == 16777216
            || itemId == 268435456
        ) {
            viewModel.onMenuItemSelected(item.itemId)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onPause() {
        super.onPause()
        val model = rewardedVideo?.getViewModel()
        model?.pause()
    }

    public override fun onResume() {
        super.onResume()
        val model = rewardedVideo?.getViewModel()
        model?.resume()
    }

    public override fun onStart() {
        super.onStart()
        viewModel.onStart()
    }

    /**
     * The landscape item observer is added before setParams, so it should see the item set from
     * these params.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vm = viewModel
        vm.getLandscapeItem().observe(::onLandscapeInfo)
        vm.setOnRewardedVideoOffer { show: Boolean -> showRewardedVideoOffer(show) }
        vm.setOnPrimaryButton { option -> updatePrimaryButton(option) }
        vm.setOnSecondaryButton { option -> updateSecondaryButton(option) }
        vm.setOnManifestLoaded { loaded: Boolean -> onManifestLoaded(loaded) }

        val args = arguments
        val itemSpec = if (args != null) BundleMaps.toMap(args) else null
        var spec = itemSpec
        // Without arguments, the card falls back to a fixed landscape id and the current location.
        if (spec == null) {
            spec = mapOf(
                "item" to LandscapeId.parse("com.yowindow.village").getValue(),
                "locationId" to YoModel.locationManager.getCurrentLocationId()
            )
        }
        val item = CardParams(spec)
        vm.setParams(item)
        vm.getGeoBindingModel().show.observe(::onShowChanged)
        vm.getGeoBindingModel().selectedId.observe(::selectItem)

        // If no item results from the params, no child fragments are added at all.
        val landscapeItem = vm.getLandscapeItem().getValue() ?: return
        // After a restore, the fragment manager brings back the child fragments, but not their
        // callbacks. Only those callbacks are attached again, and no new fragments are added.
        if (savedInstanceState != null) {
            val restored = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment?
            restored?.setOnLoadingStatusChange { status -> onCommentLoadingStatusChange(status) }
            restored?.setOnError { message -> onCommentsError(message) }
            return
        }

        // Each child fragment is added under the tag that the lookups use later.
        val serverInfo = ServerInfoFragment.newInstance(landscapeItem)
        childFragmentManager.beginTransaction().add(serverInfo, "ServerInfoFragment").commit()

        val fragment = CommentsFragment.newInstance(landscapeItem.commentsKey, getCommentHex(), getDomain())
        childFragmentManager.beginTransaction().add(fragment, "CommentsFragment").commit()

        fragment.setOnLoadingStatusChange { status -> onCommentLoadingStatusChange(status) }
        fragment.setOnError { message -> onCommentsError(message) }

        childFragmentManager.beginTransaction().add(CommentEditFragment(), "CommentEditFragment").commit()
    }

    private fun getCommentHex(): String? {
        return arguments?.getString("commentHex")
    }

    private fun getDomain(): String? {
        return arguments?.getString("domain")
    }

    /**
     * Reuses a restored ReplyFragment instead of adding a second one. Creates the cover share
     * controller that onDestroyView disposes, and builds the four adapters in the fixed order the
     * index lookups depend on.
     */
    public override fun doCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutId = CardLayouts.landscapeCardFragment
        log("LandscapeOrganizer::LandscapeCardFragment", "doCreateView: isPortrait=${isPortrait()}")
        val orientation = resources.configuration.orientation
        // This check only reports the unexpected value; inflation continues anyway.
        if (BuildFlags.strictChecks && (orientation != Configuration.ORIENTATION_PORTRAIT) && (orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(layoutId, parent, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity
        val existingReply = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment?
        val replyFragment = existingReply ?: ReplyFragment()
        val replyViewId = rootView.findViewById<ViewGroup>(CardIds.replyContainer)
        if (existingReply == null) {
            childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commit()
        }
        replyFragment.attach(replyViewId)
        this.myLandscapeCoverShareController = LandscapeCoverShareController(activity)
        recyclerView().layoutManager =
            LinearLayoutManager(
                activity, RecyclerView.VERTICAL,
                false
            )
        recyclerView().addItemDecoration(CardItemDecoration(activity))
        recyclerView().setOnTouchListener { _, e -> handleTouch(e) }
        // Isolated view types keep each adapter's types separate. Shared stable ids need every
        // added adapter to report stable ids, which is why the header, footer and placeholder
        // adapters turn them on.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        val adapter = ConcatAdapter(config)
        adapter.addAdapter(headerAdapterNew())
        adapter.addAdapter(CommentsAdapter())

        val scrollListener = object : FooterViewHolder.Listener {
            override fun onButtonClick() {
                commentsViewModel.loadMore()
            }
        }
        val placeholder = PlaceholderViewAdapter()
        val footer = FooterViewAdapter()

        footer.setHasStableIds(true)
        footer.setListener(scrollListener)
        adapter.addAdapter(footer)
        placeholder.setHasStableIds(true)
        adapter.addAdapter(placeholder)
        recyclerView().adapter = adapter
        // Adds enough blank rows to fill a screen so the comments section can scroll to the top
        // before comments arrive. For example, 2000 pixels / 150 pixel rows gives 13 by integer
        // division, plus one, so 14 rows.
        if (arguments?.getBoolean("scrollToComments") == true) {
            val px = resources.getDimensionPixelSize(CardDimens.commentItemHeight)
            val ems = resources.displayMetrics.heightPixels / px
            placeholder.setPlaceholderCount(ems + 1)
        }
        val root = rootView
        InsetsHelper.apply(root)
        return root
    }

    /**
     * The holder's bind callback is forwarded to onHeaderViewBound, so every header bind or
     * refresh runs the full header setup.
     */
    private fun headerAdapterNew(): HeaderViewAdapter {
        val listener = object : HeaderViewHolder.Listener {
            override fun onViewBound(view: View) {
                onHeaderViewBound(view)
            }
        }
        val headerAdapter = HeaderViewAdapter(listener)
        headerAdapter.setHasStableIds(true)
        return headerAdapter
    }

    companion object
}
