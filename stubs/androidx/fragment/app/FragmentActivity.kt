// Stand-in for androidx.fragment's FragmentActivity (not served by the registries here), on
// android.app.Activity: it owns the fragment manager and passes its lifecycle on to the fragments.
package androidx.fragment.app

import android.app.Activity
import android.os.Bundle

open class FragmentActivity : Activity() {
    val supportFragmentManager = FragmentManager(this)

    /**
     * How far the activity's lifecycle has gone, for fragments added later.
     */
    internal var state = FragmentManager.CREATED
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = FragmentManager.CREATED
    }

    override fun onStart() {
        super.onStart()
        state = FragmentManager.STARTED
        supportFragmentManager.moveAll(state)
    }

    override fun onResume() {
        super.onResume()
        state = FragmentManager.RESUMED
        supportFragmentManager.moveAll(state)
    }

    override fun onPause() {
        state = FragmentManager.STARTED
        supportFragmentManager.moveAll(state)
        super.onPause()
    }

    override fun onStop() {
        state = FragmentManager.CREATED
        supportFragmentManager.moveAll(state)
        super.onStop()
    }

    override fun onDestroy() {
        state = FragmentManager.DESTROYED
        supportFragmentManager.moveAll(state)
        super.onDestroy()
    }
}
