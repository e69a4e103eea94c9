// Stand-in for the host's condition evaluator. Its one rule: the attributes meet the condition
// when every key of the condition equals the attribute of that name (compared as text); an empty
// condition always matches.
package com.moengage.evaluator

import org.json.JSONObject

class ConditionEvaluator(private val expected: JSONObject, private val attributes: JSONObject) {
    fun evaluate(): Boolean = expected.keys().asSequence().all {
        attributes.has(it) && attributes.get(it).toString() == expected.get(it).toString()
    }
}
