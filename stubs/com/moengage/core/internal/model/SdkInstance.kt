// Stand-in for the host SDK's instance and its configuration (com.moengage.core.internal.model):
// the fields this module reads, settable by the host. initConfig.baseUrl is the campaign
// server's address.
package com.moengage.core.internal.model

import android.app.job.JobParameters
import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.listeners.OnJobCompleteListener
import com.moengage.core.internal.logger.Logger

class SdkInstance(val instanceMeta: InstanceMeta, val initConfig: InitConfig, val remoteConfig: RemoteConfig) {
    val logger = Logger(instanceMeta.instanceId)
    val taskHandler = TaskHandler(instanceMeta.instanceId)
    var sdkStatus = SdkStatus(true)
}

class InstanceMeta(val instanceId: String)

class InitConfig(val baseUrl: String) {
    val rtt = RttInitConfig()
}

class RttInitConfig {
    var isBackgroundSyncEnabled = true
}

class RemoteConfig {
    var isAppEnabled = true
    val rttConfig = RemoteRttConfig()
    val moduleStatus = ModuleStatus()
}

class RemoteRttConfig {
    /**
     * Milliseconds between background syncs.
     */
    var syncInterval = 3_600_000L
}

class ModuleStatus {
    var isRttEnabled = true
    val kmmModuleStatus = KmmModuleStatus()
}

class KmmModuleStatus {
    var isConditionEvaluatorEnabled = false
}

class SdkStatus(val isEnabled: Boolean)

data class ModuleInfo(val name: String, val version: String)

class MoEJobParameters(val jobParameters: JobParameters, val jobCompleteListener: OnJobCompleteListener) {
    var isRescheduleRequired = false
}

sealed class NetworkResult

class ResultSuccess(val data: Any) : NetworkResult()

class ResultFailure : NetworkResult()
