// Stand-in for androidx.work.impl classes with the R8-made static helpers the dispatch code calls.
package androidx.work.impl

import androidx.work.WorkRequest
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture

class StartStopToken

class WorkManagerImpl

class WorkerWrapper {
    companion object {
        fun a(wrapper: WorkerWrapper, future: ListenableFuture<*>) {}
    }
}

class Processor {
    companion object {
        fun c(processor: Processor, future: ListenableFuture<*>, wrapper: WorkerWrapper) {}
    }
}

class WorkerUpdater {
    companion object {
        fun b(future: SettableFuture<*>, workManager: WorkManagerImpl, request: WorkRequest) {}
    }
}
