/*
 * Stand-in for the io.ralraro value model, which can't be had: JSON-like values with the literals
 * the library reads. A StringValue's literal is its raw text; objects and arrays render as JSON.
 */
package io.ralraro.core.value

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val prettyJson = Json { prettyPrint = true }

sealed interface Value {
    fun toJsonElement(): JsonElement
    fun toStringLiteral(): String = prettyJson.encodeToString(JsonElement.serializer(), toJsonElement())
}

data class StringValue(val string: String) : Value {
    override fun toJsonElement(): JsonElement = JsonPrimitive(string)
    override fun toStringLiteral(): String = string
}

data class NumberValue(val number: Number) : Value {
    override fun toJsonElement(): JsonElement = JsonPrimitive(number)
}

data class BooleanValue(val boolean: Boolean) : Value {
    override fun toJsonElement(): JsonElement = JsonPrimitive(boolean)
}

object NullValue : Value {
    override fun toJsonElement(): JsonElement = JsonNull
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toJsonElement(): JsonElement = JsonObject(jsonObject.mapValues { it.value.toJsonElement() })
    fun toUnformattedStringLiteral(): String = toJsonElement().toString()
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toJsonElement(): JsonElement = JsonArray(list.map { it.toJsonElement() })
}
