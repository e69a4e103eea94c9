/*
 * Android JobService that hands its job parameters, wrapped with itself as the completion
 * listener, to RttController.backgroundSync. It keeps the job open until that work reports back
 * through jobComplete, which calls jobFinished with the reschedule flag it carries.
 */
package com.moengage.rtt.internal

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import com.moengage.core.internal.listeners.OnJobCompleteListener
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.MoEJobParameters

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RttSyncJob : JobService(), OnJobCompleteListener {

    private val tag = "RTT_1.2.00_DTSyncJob"

    override fun onStartJob(params: JobParameters): Boolean {
        try {
            Logger.v("$tag onStartJob() : ")

            RttController.backgroundSync(
                applicationContext,
                MoEJobParameters(params, this)
            )
        } catch (e: Exception) {
            Logger.e("$tag onStartJob() : ", e)
        }
        // True tells the system that work continues after this returns, so the job stays open
        // until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // False asks the system not to reschedule the job when it is stopped early.
        return false
    }

    override fun jobComplete(jobParameters: MoEJobParameters) {
        try {
            Logger.v("$tag jobComplete() : Job Completed Releasing Lock.")

            jobFinished(jobParameters.jobParameters, jobParameters.isRescheduleRequired)
        } catch (e: Exception) {
            Logger.e("$tag jobComplete() : ", e)
        }
    }
}
