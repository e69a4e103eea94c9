/*
 * A WorkManager worker that runs the module's background sync by passing the application context
 * to BackgroundSyncManager.onBackgroundSync. Any throwable is logged and swallowed, so every run
 * reports success.
 */
package com.moengage.rtt.internal.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.rtt.internal.BackgroundSyncManager
import com.moengage.rtt.internal.MODULE_TAG

class RTTSyncWorker(val context: Context, private val parameters: WorkerParameters) : Worker(context, parameters) {

    private val tag = "${MODULE_TAG}RTTSyncWorker"

    override fun doWork(): Result {
        try {
            Logger.print { "$tag doWork(): sync worker triggered" }
            BackgroundSyncManager.onBackgroundSync(applicationContext)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) {
                "$tag doWork(): "
            }
        }
        Logger.print { "$tag doWork(): sync worker completed." }
        // Success is returned even when the sync threw, so WorkManager never retries a failed run.
        return Result.success()
    }
}
