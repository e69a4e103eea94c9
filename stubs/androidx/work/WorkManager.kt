// Stand-in for WorkManager (androidx.work), which is not served here: only the members this module
// calls. Work really runs: each request's worker is built and its doWork() called on a background
// thread once the initial delay has passed. Constraints are kept but not checked. A unique name
// holds one pending request; REPLACE cancels the pending one.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

abstract class Worker(context: Context, workerParams: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract fun doWork(): Result

    abstract class Result {
        private class Success : Result()

        companion object {
            fun success(): Result = Success()
        }
    }
}

class WorkerParameters internal constructor(val tags: Set<String>)

enum class NetworkType { CONNECTED }

enum class ExistingWorkPolicy { REPLACE }

class Constraints private constructor(val requiredNetworkType: NetworkType?) {
    class Builder {
        private var requiredNetworkType: NetworkType? = null

        fun setRequiredNetworkType(networkType: NetworkType): Builder = apply { requiredNetworkType = networkType }

        fun build() = Constraints(requiredNetworkType)
    }
}

class OneTimeWorkRequest internal constructor(
    val workerClass: Class<out Worker>,
    val tags: Set<String>,
    val constraints: Constraints?,
    val initialDelayMillis: Long
) {
    class Builder(private val workerClass: Class<out Worker>) {
        private val tags = mutableSetOf<String>()
        private var constraints: Constraints? = null
        private var initialDelayMillis = 0L

        fun addTag(tag: String): Builder = apply { tags.add(tag) }

        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit): Builder =
            apply { initialDelayMillis = timeUnit.toMillis(duration) }

        fun build() = OneTimeWorkRequest(workerClass, tags, constraints, initialDelayMillis)
    }
}

inline fun <reified W : Worker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)

class WorkManager private constructor(private val context: Context) {

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, workRequest: OneTimeWorkRequest) {
        synchronized(pending) {
            pending.remove(uniqueWorkName)?.cancel(false)
            lateinit var future: ScheduledFuture<*>
            future = scheduler.schedule({
                // The request leaves pending once it starts, so a later REPLACE does not stop a
                // worker that is already running. WorkManager's REPLACE also cancels work that is
                // running.
                synchronized(pending) { pending.remove(uniqueWorkName, future) }
                workRequest.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(workRequest.tags))
                    .doWork()
            }, workRequest.initialDelayMillis, TimeUnit.MILLISECONDS)
            pending[uniqueWorkName] = future
        }
    }

    companion object {
        private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "work-manager").apply { isDaemon = true }
        }
        /**
         * Requests live only in memory and are lost when the process ends, whereas WorkManager
         * keeps enqueued work across process restarts.
         */
        private val pending = HashMap<String, ScheduledFuture<*>>()

        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }
}
