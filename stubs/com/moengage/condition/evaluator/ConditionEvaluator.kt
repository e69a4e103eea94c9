// Stand-in for the host's second condition evaluator, which takes kotlinx.serialization objects:
// it hands on to com.moengage.evaluator.ConditionEvaluator, whose rule it shares.
package com.moengage.condition.evaluator

import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

class ConditionEvaluator {
    fun evaluate(expected: JsonObject, attributes: JsonObject): Boolean =
        com.moengage.evaluator.ConditionEvaluator(JSONObject(expected.toString()), JSONObject(attributes.toString()))
            .evaluate()
}

interface ConditionLogger {
    fun log(message: String)
}

object LoggerHandler {
    private val loggers = HashMap<String, ConditionLogger>()

    @Synchronized
    fun setLogger(instanceId: String, logger: ConditionLogger) {
        loggers[instanceId] = logger
    }
}
