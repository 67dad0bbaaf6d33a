// Stand-in for androidx.fragment's Fragment (not served by the registries here), on android.app:
// a part of an activity with its own view and lifecycle, driven by its FragmentManager.
package androidx.fragment.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class Fragment : ViewModelStoreOwner {
    var activity: FragmentActivity? = null
        internal set

    /**
     * The id of the container the fragment's view is in.
     */
    var id = 0
        internal set

    var view: View? = null
        internal set

    var arguments: Bundle? = null

    /**
     * The tag it was added under; null when added without one.
     */
    var tag: String? = null
        internal set

    /**
     * The fragment whose child manager holds this one; null for the activity's fragments.
     */
    var parentFragment: Fragment? = null
        internal set

    /**
     * How far its lifecycle has gone (FragmentManager's states).
     */
    internal var state = FragmentManager.NONE

    internal var childManager: FragmentManager? = null

    /**
     * The manager of the fragments inside this one; they follow this fragment's lifecycle.
     */
    val childFragmentManager: FragmentManager
        get() = childManager ?: FragmentManager(requireActivity(), this).also { childManager = it }

    override val viewModelStore = ViewModelStore()

    var isHidden = false
        internal set

    val isVisible: Boolean
        get() = isAdded && !isHidden && view?.visibility == View.VISIBLE

    val resources: Resources
        get() = requireContext().resources

    var hasOptionsMenu = false
        private set

    /**
     * The request codes of the activities it started, whose results come back to it.
     */
    internal val requestCodes = HashSet<Int>()

    val isAdded: Boolean
        get() = activity != null

    var isResumed = false
        private set

    val context: Context?
        get() = activity

    fun requireActivity(): FragmentActivity = checkNotNull(activity) { "$this not attached" }

    fun requireContext(): Context = requireActivity()

    fun requireParentFragment(): Fragment = checkNotNull(parentFragment) { "$this has no parent fragment" }

    fun setHasOptionsMenu(hasMenu: Boolean) {
        hasOptionsMenu = hasMenu
        activity?.invalidateOptionsMenu()
    }

    fun startActivityForResult(intent: Intent, requestCode: Int) {
        requestCodes.add(requestCode)
        requireActivity().startActivityForResult(intent, requestCode)
    }

    fun getString(resId: Int): String = resources.getString(resId)

    fun requireView(): View = checkNotNull(view) { "$this has no view" }

    open fun onAttach(context: Context) {}
    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null
    open fun onViewCreated(view: View, savedInstanceState: Bundle?) {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroyView() {}
    open fun onDestroy() {}
    open fun onDetach() {}
    open fun onSaveInstanceState(outState: Bundle) {}
    open fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {}
    open fun onOptionsItemSelected(item: MenuItem): Boolean = false
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onConfigurationChanged(newConfig: Configuration) {}
    open fun onHiddenChanged(hidden: Boolean) {}

    internal fun performResume() {
        isResumed = true
        onResume()
    }

    internal fun performPause() {
        isResumed = false
        onPause()
    }
}
