/*
 * An abstract FragmentActivity that holds back its single fragment until an AsyncResources object
 * reports ready. onCreate keeps the saved bundle and removes any fragment the system restored if
 * resources are not ready or the fragment reports it was not restored. It then runs a
 * ReadyCallback at once, or registers it with whenReady. The callback marks the activity ready and
 * calls handleHostReady, which either shows the version mismatch dialog or calls restoreState and
 * adds the fragment from createFragment when the container is empty. Back presses go first to a
 * BackAwareFragment in the container, then to handleBack, and the destroyed flag stops a late
 * callback and a second onDestroy.
 */
package app.activity

import core.AsyncResources
import platform.BuildFlags
import core.ReadyCallback
import locale.AppFlags
import logging.AppLogger
import host.BuildInfo
import host.Diagnostics
import host.TraceLog
import res.ResIds
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import rs.core.p
import rs.core.thread.Threads
import yo.lib.mp.model.StoreUtil

/**
 * Base for activities that host a single fragment once the async resources are ready.
 *
 * Subclasses pass the [asyncResources] to the constructor and provide a fragment
 * via [createFragment].
 */
abstract class BaseFragmentActivity(private val asyncResources: AsyncResources) : FragmentActivity() {
    protected var logTag: String? = this::class.simpleName
    /**
     * Set only in onDestroy; the ready callback and handleHostReady check it, so a readiness
     * notice that arrives after destruction does nothing.
     */
    private var destroyed = false
    /**
     * True only after the ready callback ran; onDestroy calls the before and after hooks only in
     * that case.
     */
    private var ready = false
    private var currentFragment: Fragment? = null
    /**
     * Bundle from onCreate, read later when the ready callback runs; it is cleared once a fragment
     * is committed, so later createFragment calls get null.
     */
    private var savedState: Bundle? = null
    /**
     * -1 means the activity has no container: no fragment is looked up, created or asked to handle
     * back.
     */
    private var fragmentContainerId = -1
    private var immersive = true

    init {
        p("YoFragmentActivity()")
        Diagnostics.enable(true)
    }

    /**
     * Runs after the primary constructor and its init block, so the container id is set before any
     * lifecycle callback reads it.
     */
    constructor(asyncResources: AsyncResources, fragmentContainerId: Int) : this(asyncResources) {
        this.fragmentContainerId = fragmentContainerId
    }

    /**
     * Once the resources are ready, shows the version error dialog or the fragment.
     */
    private fun handleHostReady() {
        p("${this.javaClass.simpleName}.onHostReady(): $destroyed")
        if (!destroyed) {
            // A version error takes precedence: the dialog is shown and neither restoreState nor
            // fragment creation runs.
            if (BuildInfo.versionError != null) {
                showVersionMismatchDialog()
            } else {
                restoreState(savedState)
                // The light navigation bar flag is applied only on API 29 and above, and only when
                // the immersive resource flag is false.
                if (Build.VERSION.SDK_INT >= 29 && immersive) {
                    if (!resources.getBoolean(ResIds.immersiveEnabled)) {
                        // View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        window.decorView.systemUiVisibility = 16
                    }
                }

                if (fragmentContainerId != -1 && !isFinishing) {
                    // A fragment the manager already holds in the container is reused, so a second
                    // one is not added on top of it.
                    currentFragment = supportFragmentManager.findFragmentById(fragmentContainerId)
                    if (currentFragment == null) {
                        showFragment()
                    }
                }
            }
        }
    }

    protected fun onBeforeDestroy() {}

    protected fun onAfterDestroy() {}

    protected abstract fun restoreState(savedState: Bundle?)

    protected open fun createFragment(savedState: Bundle?): Fragment? = null

    fun isResourcesReady(): Boolean = this.asyncResources.isReady

    private fun showVersionMismatchDialog() {
        val builder = AlertDialog.Builder(this)
        val error = BuildInfo.versionError
        val title = ":( $error"
        val message = AppFlags.localize("This version of the app is not compatible with your device.") + " " + AppFlags.localize("Please, install YoWindow from Google Play.")
        builder.setMessage(message)
        builder.setTitle(title)
        val googlePlay = AppFlags.localize("Open Google Play")
        // The store page opens in a new task and the activity then finishes.
        builder.setPositiveButton(googlePlay) { dialog, which ->
            // open google play
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setData(Uri.parse(StoreUtil.getProductPageUrl()))
            startActivity(intent)
            finish()
        }
        // Logged as an error each time the dialog is built.
        val logException = RuntimeException("Resource NOT found dialog shown")
        AppLogger.error(logException)
        val dialog = builder.create()
        // Dismissing the dialog in any way finishes the activity, so it never goes on without its
        // fragment.
        dialog.setOnDismissListener { dialog ->
            finish()
        }
        dialog.show()
    }

    private fun showFragment() {
        val fragment = createFragment(savedState)
        if (fragment != null) {
            currentFragment = fragment
            // replace swaps whatever is in the container for the new fragment; commit is
            // asynchronous.
            supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment).commit()
            savedState = null
        }
    }

    override fun finish() {
        p("${javaClass.simpleName}.finish()")
        super.finish()
    }

    override fun onBackPressed() {
        // Before resources are ready there is no fragment to ask, because onCreate removed any
        // restored one. Back therefore goes straight to default handling.
        if (!isResourcesReady()) {
            handleBack()
            return
        }
        val f: BackAwareFragment? = if (fragmentContainerId != -1) {
            supportFragmentManager.findFragmentById(fragmentContainerId) as? BackAwareFragment
        } else {
            null
        }
        // The fragment consumes back by returning true; otherwise default handling runs.
        if (f == null || !f.consumeBack()) {
            handleBack()
        }
    }

    /**
     * Finishes the task root on API 29 when the back stack is empty, otherwise does the
     * default back navigation.
     */
    private fun finishOnRootBack() {
        // Only on exactly API 29, for a task root with an empty fragment back stack, the activity
        // finishes with its transition instead of taking the default back path.
        if (Build.VERSION.SDK_INT == 29 && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    protected fun handleBack() {
        finishOnRootBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so restoreState and createFragment can use it when the ready callback runs, which
        // may be after onCreate returns.
        savedState = savedInstanceState
        TraceLog.log("${this.javaClass.simpleName}.onCreate()")

        val isResourcesReady = asyncResources.isReady
        val fragment = if (fragmentContainerId != -1) {
            supportFragmentManager.findFragmentById(fragmentContainerId)
        } else {
            null
        }

        // A fragment that is not a BackAwareFragment counts as restored.
        var isRestored = true
        if (fragment is BackAwareFragment) {
            if (!fragment.isRestored()) {
                isRestored = false
            }
        }
        // commitNow removes the stale fragment synchronously, so handleHostReady later finds the
        // container empty and creates a fresh one.
        if (fragment != null && (!isResourcesReady || !isRestored)) {
            p("${javaClass.simpleName}.onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        if (isResourcesReady && fragment != null) {
            currentFragment = fragment
        }
        // The destroyed check matters because whenReady may call back after the activity is gone.
        val hostReady = object : ReadyCallback {
            override fun run() {
                if (destroyed) return
                ready = true
                handleHostReady()
            }
        }

        // Synchronous path: when resources are already ready, handleHostReady runs inside
        // onCreate.
        if (isResourcesReady) {
            hostReady.run()
            return
        }
        // Reading the lateinit controller before it is set throws. That error is logged as a
        // warning and rethrown as IllegalStateException, so onCreate fails before registering the
        // callback.
        try {
            Threads.mainThreadController
        } catch (permanentError: UninitializedPropertyAccessException) {
            AppLogger.warning("Host.yoWindowApplicationOnCreateIsCalled", BuildInfo.build.id())
            throw IllegalStateException("mainThreadController is not initialized")
        }

        this.asyncResources.whenReady(hostReady)
    }

    override fun onPause() {
        if (debugLogging) p("${this.javaClass.simpleName}.onPause()")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) p("${this.javaClass.simpleName}.onResume()")
    }

    override fun onStart() {
        super.onStart()
        if (debugLogging) p("${this.javaClass.simpleName}.onStart()")
    }

    override fun onStop() {
        if (debugLogging) p("${this.javaClass.simpleName}.onStop()")
        super.onStop()
    }

    override fun onDestroy() {
        if (debugLogging) p("${this.javaClass.simpleName}.onDestroy()")
        // A second call throws in debug builds and is ignored otherwise.
        if (destroyed) {
            if (BuildFlags.debug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // onBeforeDestroy runs before super.onDestroy and onAfterDestroy after it, both only if
        // the activity became ready.
        if (ready) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (ready) {
            onAfterDestroy()
        }
        currentFragment = null
    }

    companion object {
        /**
         * Gates the lifecycle log lines from onPause through onDestroy.
         */
        private var debugLogging = false

        init {
            // Enables AppCompat vector drawable compatibility.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
