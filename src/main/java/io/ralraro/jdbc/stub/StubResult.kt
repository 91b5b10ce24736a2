/*
 * A stub server's answer to one statement. The body's rows and generatedKeys are handed on as
 * JSON text and affectedRows as the update count; each is null when the body lacks it.
 */
package io.ralraro.jdbc.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

data class StubResult(val status: Int, val body: String, val shouldRecord: Boolean) {
    private val json = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    val resultSet: String? get() = json?.get("rows")?.toString()
    val updateCount: Int? get() = json?.get("affectedRows")?.jsonPrimitive?.intOrNull
    val generatedKeys: String? get() = json?.get("generatedKeys")?.toString()
}
