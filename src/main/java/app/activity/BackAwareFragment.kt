package app.activity

import androidx.fragment.app.Fragment

/**
 * A fragment that may handle the back button before its activity, and tells whether it came back
 * with its state.
 */
abstract class BackAwareFragment : Fragment() {
    /**
     * True when the press was handled here.
     */
    open fun consumeBack(): Boolean = false

    open fun isRestored(): Boolean = true
}
