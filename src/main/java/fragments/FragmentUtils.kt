package fragments

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    /**
     * Removes the fragment under [tag] now, if there is one.
     */
    fun removeByTag(manager: FragmentManager, tag: String) {
        val fragment = manager.findFragmentByTag(tag) ?: return
        manager.beginTransaction().remove(fragment).commitNow()
    }
}
