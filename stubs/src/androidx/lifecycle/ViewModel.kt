// Stand-in for androidx.lifecycle ViewModel classes (lifecycle-common 2.2.0 lacks them) and DispatchQueue.
package androidx.lifecycle

abstract class ViewModel {
    protected open fun onCleared() {}
}

class ViewModelStore

class ViewModelProvider(val store: ViewModelStore, val factory: Factory) {
    interface Factory {
        fun <T : ViewModel> create(modelClass: Class<T>): T
    }

    /**
     * Creates a new instance on each call; the library's keeps it in the store and reuses it.
     */
    fun <T : ViewModel> get(modelClass: Class<T>): T = factory.create(modelClass)
}

class DispatchQueue {
    companion object {
        fun a(queue: DispatchQueue, runnable: Runnable) {}
    }
}
