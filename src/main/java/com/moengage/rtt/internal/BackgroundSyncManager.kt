/*
 * Runs background syncing of trigger campaigns through WorkManager. scheduleBackgroundSync checks,
 * under a lock, that the feature and background sync are enabled, and then enqueues a single
 * delayed one-time work request. onBackgroundSync syncs campaigns and then schedules the next
 * request, so each run chains the following one. Syncing submits one job per SDK instance and
 * blocks until all of those jobs finish.
 */
package com.moengage.rtt.internal

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.logger.Logger
import com.moengage.rtt.internal.work.RTTSyncWorker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal object BackgroundSyncManager {

    private const val tag = "${MODULE_TAG}BackgroundSyncManager"

    /**
     * Serializes scheduling so that concurrent callers cannot interleave the checks and the
     * enqueue.
     */
    private val lock = Any()

    fun scheduleBackgroundSync(context: Context) {
        synchronized(lock) {
            try {
                val allInstances = SdkInstanceManager.getAllInstances()

                if (!isFeatureEnabledForAnyInstance(context, allInstances)
                    || !isBackgroundDataSyncEnabled(allInstances)
                ) {
                    Logger.print { "$tag scheduleBackgroundSync() : Not scheduling background sync." }
                    return
                }

                scheduleFetchWork(
                    context,
                    getBackgroundSyncInterval(allInstances)
                )
            } catch (t: Throwable) {
                // Failures are logged here and not passed on to callers such as onBackgroundSync.
                Logger.print(LogLevel.ERROR, t) { "$tag scheduleBackgroundSync() : " }
            }
        }
    }

    private fun scheduleFetchWork(context: Context, minimumDelayDuration: Long) {
        Logger.print { "$tag scheduleFetchWork() :" }
        val workRequest = OneTimeWorkRequestBuilder<RTTSyncWorker>()
            .addTag(TAG_BACKGROUND_DATA_SYNC_WORKER)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(minimumDelayDuration, TimeUnit.MILLISECONDS)
            .build()

        // REPLACE under a fixed unique name keeps at most one pending request under that name:
        // scheduling again cancels the queued request and restarts the delay.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                TAG_BACKGROUND_DATA_SYNC_WORKER,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        Logger.print { "$tag scheduleFetchWork() : complete" }
    }

    fun onBackgroundSync(context: Context) {
        syncCampaigns(context)
        scheduleBackgroundSync(context)
    }

    private fun syncCampaigns(context: Context) {
        Logger.print { "$tag syncCampaigns() : " }

        if (GlobalState.isForeground) {
            Logger.print { "$tag syncCampaigns() : cannot trigger background sync, app is in foreground." }
            return
        }

        val allInstances = SdkInstanceManager.getAllInstances()
        // The latch starts at the instance count. With no instances it is zero, and await returns
        // at once.
        val countdownLatch = CountDownLatch(allInstances.size)
        for (sdkInstance in allInstances.values) {
            sdkInstance.taskHandler.submit(
                Job(RTT_DATA_SYNC_TAG, true) {
                    // Foreground state is checked again because the app may come to the foreground
                    // between submission and the moment the job runs. The latch is counted down in
                    // either case.
                    if (!GlobalState.isForeground) {
                        RttInstanceProvider.getControllerForInstance(sdkInstance).onBackgroundSync(context)
                    }
                    countdownLatch.countDown()
                }
            )
        }
        countdownLatch.await()
    }
}
