// Stand-in for the host SDK's task handler: each instance runs its jobs one after another on a
// background thread of its own.
package com.moengage.core.internal.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Job(val tag: String, val isSingleInstance: Boolean, val runnable: Runnable)

class TaskHandler(instanceId: String) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "task-handler-$instanceId").apply { isDaemon = true }
    }

    fun submit(job: Job) = submitRunnable(job.runnable)

    fun submitRunnable(runnable: Runnable) {
        executor.submit(runnable)
    }

    fun execute(job: Job) = executeRunnable(job.runnable)

    fun executeRunnable(runnable: Runnable) = executor.execute(runnable)
}
