// Stand-in for androidx.fragment's Fragment (not served by the registries here), on android.app:
// a part of an activity with its own view and lifecycle, driven by its FragmentManager.
package androidx.fragment.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class Fragment {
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

    val isAdded: Boolean
        get() = activity != null

    var isResumed = false
        private set

    val context: Context?
        get() = activity

    fun requireActivity(): FragmentActivity = checkNotNull(activity) { "$this not attached" }

    fun requireContext(): Context = requireActivity()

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

    internal fun performResume() {
        isResumed = true
        onResume()
    }

    internal fun performPause() {
        isResumed = false
        onPause()
    }
}
