// Stand-in for androidx.fragment's FragmentActivity (not served by the registries here), on
// android.app.Activity: it owns the fragment manager and passes its lifecycle on to the fragments.
package androidx.fragment.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class FragmentActivity : Activity(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()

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

    /**
     * A result goes to the fragments that started the request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (f in supportFragmentManager.allFragments()) {
            if (f.requestCodes.remove(requestCode)) f.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        supportFragmentManager.allFragments().forEach { it.onConfigurationChanged(newConfig) }
    }

    override fun onDestroy() {
        state = FragmentManager.DESTROYED
        supportFragmentManager.moveAll(state)
        viewModelStore.clear()
        super.onDestroy()
    }
}
