// Stand-in for androidx.work's SettableFuture.
package androidx.work.impl.utils.futures

class SettableFuture<V>
