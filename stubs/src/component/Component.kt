// Stand-in for a bundled DI library's deferred and lazy-set providers (fields hold what is set).
package component

import provider.ProviderHandler
import provider.ValueProvider

class DeferredProvider(@JvmField var handler: ProviderHandler?) {
    @JvmField var delegate: ValueProvider = EMPTY

    companion object {
        val EMPTY = ValueProvider { null }
    }
}

class LazyProviderSet(@JvmField val providers: MutableSet<ValueProvider>) {
    @JvmField var values: MutableSet<Any?>? = null
}
