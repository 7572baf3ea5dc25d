// Stand-in for datatransport's JobInfoSchedulerService; c is the static field the dispatch code reads.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobService

abstract class JobInfoSchedulerService : JobService() {
    companion object {
        var c: Any? = null
    }
}
