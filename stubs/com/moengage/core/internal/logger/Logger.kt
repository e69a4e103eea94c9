// Stand-in for the host SDK's logger: writes to android.util.Log.
package com.moengage.core.internal.logger

import android.util.Log
import com.moengage.condition.evaluator.ConditionLogger
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance

class Logger(private val instanceId: String) {

    fun log(logLevel: Int = LogLevel.INFO, throwable: Throwable? = null, message: () -> String) {
        write(logLevel, "[$instanceId] ${message()}", throwable)
    }

    companion object {
        fun print(logLevel: Int = LogLevel.INFO, throwable: Throwable? = null, message: () -> String) {
            write(logLevel, message(), throwable)
        }

        fun v(message: String) = write(LogLevel.VERBOSE, message, null)

        fun e(message: String, throwable: Throwable) = write(LogLevel.ERROR, message, throwable)

        private fun write(logLevel: Int, message: String, throwable: Throwable?) {
            val text = if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}"
            Log.println(if (logLevel == LogLevel.ERROR) Log.ERROR else Log.DEBUG, "MoE", text)
        }
    }
}

/**
 * Hands the condition evaluator's logs to the instance's logger.
 */
class ConditionEvaluatorLoggerImpl(private val sdkInstance: SdkInstance) : ConditionLogger {
    override fun log(message: String) = sdkInstance.logger.log { message }
}
