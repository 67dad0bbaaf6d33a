// Stand-in for androidx.lifecycle's ViewModel, ViewModelStore and ViewModelProvider (not served by
// the registries here): a view model lives in its owner's store until the owner is destroyed.
package androidx.lifecycle

abstract class ViewModel {
    /**
     * Called once when the owner's store is cleared.
     */
    protected open fun onCleared() {}

    internal fun clear() = onCleared()
}

class ViewModelStore {
    private val map = HashMap<String, ViewModel>()

    internal fun get(key: String): ViewModel? = map[key]

    internal fun put(key: String, model: ViewModel) {
        map[key] = model
    }

    fun clear() {
        val models = map.values.toList()
        map.clear()
        models.forEach { it.clear() }
    }
}

interface ViewModelStoreOwner {
    val viewModelStore: ViewModelStore
}

/**
 * Gives the owner's view model of a class, created with its no-argument constructor on first use.
 */
class ViewModelProvider(private val owner: ViewModelStoreOwner) {
    fun <T : ViewModel> get(modelClass: Class<T>): T {
        val key = modelClass.name
        val store = owner.viewModelStore
        @Suppress("UNCHECKED_CAST")
        val existing = store.get(key) as T?
        if (existing != null) return existing
        val model = modelClass.getDeclaredConstructor().newInstance()
        store.put(key, model)
        return model
    }
}
