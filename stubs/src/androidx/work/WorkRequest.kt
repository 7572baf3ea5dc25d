// Stand-in for androidx.work.WorkRequest.
package androidx.work

open class WorkRequest
