// Stand-in for a bundled DI library's provider interfaces.
package provider

fun interface ValueProvider {
    fun get(): Any?
}

fun interface ProviderHandler {
    fun handle(provider: ValueProvider)
}
