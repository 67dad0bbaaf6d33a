// Stand-in for androidx.appcompat's AppCompatActivity and ActionBar (not served by the registries
// here), on the framework's action bar: the support toolbar is the window's action bar, and the
// options menu is built and answered by the fragments that have one.
package androidx.appcompat.app

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

open class AppCompatActivity : FragmentActivity() {
    fun setSupportActionBar(toolbar: Toolbar?) {
        setActionBar(toolbar)
    }

    val supportActionBar: ActionBar?
        get() = actionBar?.let { ActionBar(it) }

    private fun menuFragments(): List<Fragment> =
        supportFragmentManager.fragmentList.filter { it.hasOptionsMenu && it.view != null && !it.isHidden }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuFragments().forEach { it.onCreateOptionsMenu(menu, menuInflater) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (menuFragments().any { it.onOptionsItemSelected(item) }) return true
        return super.onOptionsItemSelected(item)
    }
}

class ActionBar internal constructor(private val bar: android.app.ActionBar) {
    fun setDisplayHomeAsUpEnabled(enabled: Boolean) = bar.setDisplayHomeAsUpEnabled(enabled)
}
