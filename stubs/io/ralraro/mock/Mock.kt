/*
 * Stand-in for io.ralraro mock expectations, which can't be had: reads
 * {"http-request": {method, path, body, bodyRegex}, "http-response": {status, body}}.
 */
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class HttpResponse(val status: Int, val body: Value)

data class ScenarioStub(val request: HttpRequest, val response: HttpResponse)

fun mockFromJSON(json: Map<String, Value>): ScenarioStub {
    val request = json["http-request"] as? JSONObjectValue ?: throw ContractException("http-request must be a JSON object")
    val response = json["http-response"] as? JSONObjectValue ?: throw ContractException("http-response must be a JSON object")
    fun JSONObjectValue.text(key: String): String? = jsonObject[key]?.takeIf { it != NullValue }?.toStringLiteral()
    val status = response.text("status")?.toIntOrNull() ?: throw ContractException("http-response needs a numeric status")
    return ScenarioStub(
        HttpRequest(
            method = request.text("method") ?: "GET",
            path = request.text("path") ?: "/",
            tempBody = request.jsonObject["body"] ?: StringValue(""),
            bodyRegex = request.text("bodyRegex")
        ),
        HttpResponse(status, response.jsonObject["body"] ?: NullValue)
    )
}
