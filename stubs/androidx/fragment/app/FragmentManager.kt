// Stand-in for androidx.fragment's FragmentManager and FragmentTransaction (not served by the
// registries here): it really puts a fragment's view into its container and moves the fragment
// through the activity's lifecycle; committed transactions run on the main thread's next turn, or
// before it as the host moves through its lifecycle.
package androidx.fragment.app

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

class FragmentManager internal constructor(
    private val activity: FragmentActivity,
    /**
     * The fragment this manager's fragments live in; null for the activity's manager.
     */
    private val parent: Fragment? = null
) {
    private val fragments = ArrayList<Fragment>()
    private val states = HashMap<Fragment, Int>()
    private val backStack = ArrayList<List<Op>>()
    private val pending = ArrayList<FragmentTransaction>()

    val backStackEntryCount: Int
        get() = backStack.size

    val fragmentList: List<Fragment>
        get() = fragments.toList()

    fun findFragmentById(id: Int): Fragment? = fragments.lastOrNull { it.id == id }

    fun findFragmentByTag(tag: String?): Fragment? = fragments.lastOrNull { it.tag == tag }

    /**
     * How far the host (the parent fragment or the activity) has gone.
     */
    private val hostState: Int
        get() = parent?.state ?: activity.state

    fun beginTransaction(): FragmentTransaction = FragmentTransaction(this)

    internal class Op(val add: Boolean, val containerId: Int, val fragment: Fragment, val tag: String? = null)

    internal fun execute(ops: List<Op>, addToBackStack: Boolean) {
        for (op in ops) {
            if (op.add) attach(op.fragment, op.containerId, op.tag) else detach(op.fragment)
        }
        if (addToBackStack) backStack.add(ops)
    }

    private fun attach(fragment: Fragment, containerId: Int, tag: String?) {
        fragment.activity = activity
        fragment.id = containerId
        fragment.tag = tag
        fragment.parentFragment = parent
        fragments.add(fragment)
        states[fragment] = NONE
        fragment.state = NONE
        moveTo(fragment, hostState)
    }

    private fun detach(fragment: Fragment) {
        if (!fragments.contains(fragment)) return
        moveTo(fragment, DESTROYED)
        fragments.remove(fragment)
        states.remove(fragment)
        fragment.activity = null
    }

    /**
     * A committed transaction runs on the main thread's next turn, or before it when the host moves
     * through its lifecycle: androidx runs a child manager's pending transactions as its parent is
     * created, started and resumed.
     */
    internal fun enqueue(transaction: FragmentTransaction) {
        pending.add(transaction)
        Handler(Looper.getMainLooper()).post { executePending() }
    }

    private fun executePending() {
        while (pending.isNotEmpty()) pending.removeAt(0).commitNow()
    }

    /**
     * Runs the pending transactions, then moves the fragments to [target].
     */
    internal fun moveAll(target: Int) {
        executePending()
        for (f in fragments.toTypedArray()) moveTo(f, target)
    }

    private fun moveTo(fragment: Fragment, target: Int) {
        var state = states[fragment] ?: return
        while (state < target) {
            state++
            states[fragment] = state
            fragment.state = state
            when (state) {
                CREATED -> create(fragment)
                STARTED -> fragment.onStart()
                RESUMED -> fragment.performResume()
            }
            fragment.childManager?.moveAll(state)
        }
        while (state > target && state > NONE) {
            fragment.childManager?.moveAll(state - 1)
            fragment.state = state - 1
            when (state) {
                RESUMED -> fragment.performPause()
                STARTED -> fragment.onStop()
                CREATED -> destroy(fragment)
            }
            state--
            states[fragment] = state
        }
    }

    private fun create(fragment: Fragment) {
        fragment.onAttach(activity)
        fragment.onCreate(null)
        val container = if (fragment.id == 0) null else (parent?.view ?: activity.window.decorView).findViewById<ViewGroup>(fragment.id)
        val view = fragment.onCreateView(activity.layoutInflater, container, null) ?: return
        fragment.view = view
        container?.addView(view)
        fragment.onViewCreated(view, null)
    }

    private fun destroy(fragment: Fragment) {
        val view = fragment.view
        if (view != null) {
            fragment.onDestroyView()
            (view.parent as? ViewGroup)?.removeView(view)
            fragment.view = null
        }
        fragment.onDestroy()
        fragment.viewModelStore.clear()
        fragment.onDetach()
    }

    /**
     * The fragments here and inside them, parents first.
     */
    internal fun allFragments(): List<Fragment> =
        fragments.flatMap { listOf(it) + (it.childManager?.allFragments() ?: emptyList()) }

    companion object {
        internal const val DESTROYED = -1
        internal const val NONE = 0
        internal const val CREATED = 1
        internal const val STARTED = 2
        internal const val RESUMED = 3
    }
}

class FragmentTransaction internal constructor(private val manager: FragmentManager) {
    private val ops = ArrayList<FragmentManager.Op>()
    private var addToBackStack = false

    fun add(containerId: Int, fragment: Fragment): FragmentTransaction {
        ops.add(FragmentManager.Op(true, containerId, fragment))
        return this
    }

    /**
     * Removes the fragments in the container, then adds this one.
     */
    /**
     * Adds a fragment with no container, found again by its tag.
     */
    fun add(fragment: Fragment, tag: String?): FragmentTransaction {
        ops.add(FragmentManager.Op(true, 0, fragment, tag))
        return this
    }

    fun replace(containerId: Int, fragment: Fragment): FragmentTransaction {
        manager.fragmentList.filter { it.id == containerId }.forEach { ops.add(FragmentManager.Op(false, containerId, it)) }
        return add(containerId, fragment)
    }

    fun remove(fragment: Fragment): FragmentTransaction {
        ops.add(FragmentManager.Op(false, fragment.id, fragment))
        return this
    }

    fun addToBackStack(name: String?): FragmentTransaction {
        addToBackStack = true
        return this
    }

    /**
     * Runs on the main thread's next turn, as Android does, or before it as the host moves.
     */
    fun commit(): Int {
        manager.enqueue(this)
        return 0
    }

    fun commitAllowingStateLoss(): Int = commit()

    fun commitNow() {
        manager.execute(ops.toList(), addToBackStack)
    }

    fun commitNowAllowingStateLoss() = commitNow()
}
