/*
 * Stand-in for the io.ralraro JSON parsing helpers, which can't be had: JSON text becomes Values
 * through kotlinx-serialization.
 */
package io.ralraro.core.pattern

import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.longOrNull

class ContractException(message: String, cause: Throwable? = null) : Exception(message, cause)

fun parsedJSON(json: String): Value = try {
    toValue(Json.parseToJsonElement(json))
} catch (e: IllegalArgumentException) {
    throw ContractException("Could not parse JSON: ${e.message}", e)
}

fun parsedJSONObject(json: String): JSONObjectValue =
    parsedJSON(json) as? JSONObjectValue ?: throw ContractException("Expected a JSON object")

fun toValue(element: JsonElement): Value = when (element) {
    is JsonNull -> NullValue
    is JsonObject -> JSONObjectValue(element.mapValues { toValue(it.value) })
    is JsonArray -> JSONArrayValue(element.map(::toValue))
    is JsonPrimitive -> when {
        element.isString -> StringValue(element.content)
        else -> element.booleanOrNull?.let(::BooleanValue) ?: NumberValue(element.longOrNull ?: element.double)
    }
}
