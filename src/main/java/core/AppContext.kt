package core

import android.content.Context

/**
 * The application's context, set by the Application as it starts.
 */
object AppContext {
    private var context: Context? = null

    fun setContext(value: Context) {
        context = value.applicationContext ?: value
    }

    fun getContext(): Context = checkNotNull(context) { "AppContext not set" }

    fun context(): Context = getContext()

    fun get(): Context = getContext()

    fun getInstance(): AppContext = this
}
