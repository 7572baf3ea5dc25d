// Stand-in for Firebase's deferred-injection handle and callback.
package inject

class ProviderHandle

interface DeferredCallback {
    fun handle(provider: ProviderHandle?)
}
