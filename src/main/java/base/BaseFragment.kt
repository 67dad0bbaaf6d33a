package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.core.log

/**
 * The app's fragments: they make their view in [doCreateView], clean up in [doDestroy], may
 * handle the back button in [onBackPressed] and log under their tag.
 */
abstract class BaseFragment : Fragment() {
    protected var logTag = "BaseFragment"
        private set

    fun setLogTag(tag: String) {
        logTag = tag
    }

    abstract fun doCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        log(logTag, "onCreateView")
        return doCreateView(inflater, container, savedInstanceState)
    }

    open fun doDestroy() {}

    override fun onDestroy() {
        doDestroy()
        super.onDestroy()
    }

    fun setHasMenu(hasMenu: Boolean) = setHasOptionsMenu(hasMenu)

    /**
     * The screen's title: the activity's, which its toolbar shows.
     */
    fun setTitle(title: String?) {
        activity?.title = title
    }

    /**
     * Builds the options menu again.
     */
    fun updateMenu() {
        activity?.invalidateOptionsMenu()
    }

    /**
     * True when the press was handled here.
     */
    open fun onBackPressed(): Boolean = false
}
