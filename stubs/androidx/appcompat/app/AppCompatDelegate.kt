// Stand-in for androidx.appcompat's AppCompatDelegate (not served by the registries here): the one
// static switch the app sets.
package androidx.appcompat.app

object AppCompatDelegate {
    var isCompatVectorFromResourcesEnabled = false
        private set

    @JvmStatic
    fun setCompatVectorFromResourcesEnabled(enabled: Boolean) {
        isCompatVectorFromResourcesEnabled = enabled
    }
}
