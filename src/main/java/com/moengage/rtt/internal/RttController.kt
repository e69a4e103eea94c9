/*
 * Runs the campaign sync for one instance behind two gates: the account and RTT must be enabled,
 * and the Evaluator must judge a sync due. Foreground and app-open triggers queue the sync as a
 * job on the task handler, while the background path runs it on the caller's thread. A
 * synchronized method keeps these paths from overlapping on one controller and guards the flag
 * that records a successful sync. Tracked events go to a new EventProcessor, and logout, clear and
 * de-initialise act on this instance's entries in RttInstanceProvider.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.MoEJobParameters
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import kotlin.concurrent.thread

/**
 * One per SDK instance: decides when to sync and hands events and state changes to the
 * repository and the processors.
 */
internal class RttController(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}RttController"

    /**
     * Becomes true only after a successful sync by this controller object, and is passed to the
     * Evaluator as whether a sync has happened yet.
     */
    private var hasSynced = false

    fun syncTriggerIfRequired(context: Context) {
        submitSync(context, true)
    }

    /**
     * isForeground is passed on as fromAppOpen, so going to the background is judged as a
     * non-app-open sync.
     */
    fun onAppInteraction(context: Context, isForeground: Boolean) {
        submitSync(context, isForeground)
    }

    /**
     * Syncs on the calling thread, so a background sync is over when this returns.
     */
    fun onBackgroundSync(context: Context) {
        syncIfRequired(context, false)
    }

    fun onEventTracked(context: Context, data: Data) {
        EventProcessor(sdkInstance).processEvent(context, data)
    }

    fun onLogout(context: Context) {
        clearData(context)
    }

    fun clearData(context: Context) {
        sdkInstance.logger.log { "$tag clearData() : " }
        RttInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearData()
    }

    /**
     * After removal, the next lookup builds a new controller and repository for this id, so
     * hasSynced starts false again.
     */
    fun deInitialise(context: Context, shouldDeInitialiseGlobalInstance: Boolean) {
        sdkInstance.logger.log { "$tag deInitialise() : global: $shouldDeInitialiseGlobalInstance" }
        RttInstanceProvider.removeRepositoryForInstance(sdkInstance.instanceMeta.instanceId)
        RttInstanceProvider.removeControllerForInstance(sdkInstance.instanceMeta.instanceId)
    }

    private fun submitSync(context: Context, fromAppOpen: Boolean) {
        sdkInstance.taskHandler.submit(Job(RTT_DATA_SYNC_TAG, true) { syncIfRequired(context, fromAppOpen) })
    }

    @Synchronized
    private fun syncIfRequired(context: Context, fromAppOpen: Boolean) {
        try {
            val repository = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Checked again on every run, so a flag turned off after the job was queued still
            // stops the sync.
            if (!repository.isStorageAndAPICallEnabled() || !sdkInstance.remoteConfig.moduleStatus.isRttEnabled) {
                sdkInstance.logger.log { "$tag syncIfRequired() : Account or feature disabled, not syncing." }
                return
            }
            val isSyncRequired = Evaluator(sdkInstance.logger)
                .isSyncRequired(hasSynced, repository.getLastSyncTime(), currentMillis(), fromAppOpen)
            if (!isSyncRequired) {
                sdkInstance.logger.log { "$tag syncIfRequired() : Sync not required." }
                return
            }
            // A failed sync leaves hasSynced and the stored sync time unchanged, so the next
            // trigger tries again.
            if (repository.syncCampaigns()) hasSynced = true
        } catch (t: Throwable) {
            // Errors are logged and not rethrown, so the queued job or background caller carries
            // on.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncIfRequired() : " }
        }
    }

    companion object {
        /**
         * The background sync of every instance, then the job is reported complete. Both run on a
         * thread of their own, so that the caller (the job's start, on the main thread) returns at
         * once.
         */
        fun backgroundSync(context: Context, jobParameters: MoEJobParameters) {
            thread(name = "rtt-background-sync") {
                try {
                    BackgroundSyncManager.onBackgroundSync(context)
                    jobParameters.jobCompleteListener.jobComplete(jobParameters)
                } catch (t: Throwable) {
                    Logger.print(LogLevel.ERROR, t) { "${MODULE_TAG}RttController backgroundSync() : " }
                }
            }
        }
    }
}
