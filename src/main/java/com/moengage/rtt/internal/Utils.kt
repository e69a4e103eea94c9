/*
 * Folds per-instance settings across all SDK instances into single decisions for the rtt module.
 * It also chooses which condition evaluator checks a campaign condition against user attributes.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.condition.evaluator.ConditionEvaluator
import com.moengage.condition.evaluator.LoggerHandler
import com.moengage.core.internal.logger.ConditionEvaluatorLoggerImpl
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.core.internal.utils.CoreUtility
import com.moengage.core.internal.utils.CoreUtils
import org.json.JSONObject
import kotlin.math.max

private const val TAG = "${MODULE_TAG}Utils"

internal fun isBackgroundDataSyncEnabled(sdkInstances: Map<String, SdkInstance>): Boolean {
    // Starts true and ANDs in every instance, so one instance with sync off disables it for all;
    // an empty map yields true.
    var flag = true
    sdkInstances.values.forEach {
        flag = flag && it.initConfig.rtt.isBackgroundSyncEnabled
    }
    return flag
}

internal fun getBackgroundSyncInterval(sdkInstances: Map<String, SdkInstance>): Long {
    // The longest interval wins, so intervals of 900 and 3600 give 3600; an empty map gives 0.
    var maxTime = 0L
    sdkInstances.values.forEach {
        val syncInterval = it.remoteConfig.rttConfig.syncInterval
        maxTime = max(maxTime, syncInterval)
    }
    return maxTime
}

internal fun isFeatureEnabledForAnyInstance(context: Context, sdkInstances: Map<String, SdkInstance>): Boolean {
    val anyActiveInstance = CoreUtils.isAnyInstanceEnabled(context, sdkInstances)
    var anySdkInstanceAllowed = false
    sdkInstances.values.forEach {
        anySdkInstanceAllowed = anySdkInstanceAllowed or it.remoteConfig.moduleStatus.isRttEnabled
    }
    // Both parts are needed, but they need not come from the same instance: one enabled instance
    // and another with rtt on remotely still pass.
    return anyActiveInstance && anySdkInstanceAllowed
}

internal fun evaluateCondition(
    sdkInstance: SdkInstance,
    expectedCondition: JSONObject,
    userAttribute: JSONObject
): Boolean {
    val conditionEvaluatorStatus = sdkInstance.remoteConfig.moduleStatus.kmmModuleStatus.isConditionEvaluatorEnabled
    return when {
        conditionEvaluatorStatus -> {
            // The kmm evaluator is used only when the remote flag is on and its class is on the
            // classpath; otherwise the Java evaluator gets the JSONObjects unchanged.
            val isKmmEvaluatorOnPath =
                CoreUtility().verifyClassOnPath(arrayOf("com.moengage.condition.evaluator.ConditionEvaluator"))
            if (isKmmEvaluatorOnPath) {
                sdkInstance.logger.log { "$TAG evaluateCondition(): loading kmm condition-evaluator" }
                // The logger for this instance id is set before evaluating, so the evaluator's
                // logging goes through this instance's logger.
                LoggerHandler.setLogger(
                    sdkInstance.instanceMeta.instanceId,
                    logger = ConditionEvaluatorLoggerImpl(sdkInstance)
                )
                // Both inputs are converted with toJsonObject because this evaluator does not take
                // JSONObject.
                ConditionEvaluator().evaluate(expectedCondition.toJsonObject(), userAttribute.toJsonObject())
            } else {
                sdkInstance.logger.log { "$TAG evaluateCondition(): loading java condition-evaluator" }
                com.moengage.evaluator.ConditionEvaluator(expectedCondition, userAttribute).evaluate()
            }
        }
        else -> {
            sdkInstance.logger.log { "$TAG evaluateCondition(): loading java condition-evaluator" }
            com.moengage.evaluator.ConditionEvaluator(expectedCondition, userAttribute).evaluate()
        }
    }


}
