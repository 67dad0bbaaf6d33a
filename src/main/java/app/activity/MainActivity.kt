/*
 * Sets the main layout before the base activity's own creation, restores no state of its own, and
 * fills the main container with a main-screen fragment.
 */
package app.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.App
import app.R

/**
 * The launcher activity: the main screen's fragment in its container.
 */
class MainActivity : BaseFragmentActivity(App.asyncResources, R.id.main_container) {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.main)
        super.onCreate(savedInstanceState)
    }

    override fun restoreState(savedState: Bundle?) {}

    /**
     * Each call makes a new fragment and ignores savedState.
     */
    override fun createFragment(savedState: Bundle?): Fragment = MainFragment()
}
