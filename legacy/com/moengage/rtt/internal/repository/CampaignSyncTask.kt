/*
 * Runs a campaign sync as an SDK task, reporting itself as synchronous. execute asks the
 * repository from Injection to sync campaigns, then signals job completion when job parameters
 * exist; exceptions are logged rather than rethrown, and the inherited taskResult is returned in
 * both cases.
 */
package com.moengage.rtt.internal.repository

import android.content.Context
import com.moengage.core.internal.executor.SDKTask
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.MoEJobParameters
import com.moengage.rtt.internal.Injection

class CampaignSyncTask(
    context: Context,
    private val jobParameters: MoEJobParameters?
) : SDKTask(context) {

    override fun getTaskTag(): String = "RTT_CAMPAIGN_SYNC"

    private val tag = "RTT_1.2.00_CampaignSyncTask"

    override fun execute(): TaskResult {
        try {
            Logger.v("$tag execute() : Executing Task")
            Injection.getRepository(context).syncCampaigns()
            // Reached only if syncCampaigns returned without throwing, so a failed sync never
            // reports the job as complete.
            jobParameters?.apply { jobCompleteListener.jobComplete(this) }
            Logger.v("$tag execute() : Completed Task")
        } catch (e: Exception) {
            Logger.e("$tag execute() : ", e)
        }
        return taskResult
    }

    override fun isSynchronous(): Boolean {
        return true
    }
}
