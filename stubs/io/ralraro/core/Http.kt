/*
 * Stand-in for the io.ralraro HTTP request model and matcher, which can't be had. A pattern
 * matches a request when method and path are equal and the body equals the expectation's body, or
 * when the expectation's body is "(string)" and the request body matches its bodyRegex and the
 * optional extra regex.
 */
package io.ralraro.core

import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class HttpRequest(
    val method: String,
    val path: String,
    val tempBody: Value = StringValue(""),
    val bodyRegex: String? = null
) {
    fun toPattern(): HttpRequestPattern = HttpRequestPattern(method, path, tempBody, bodyRegex?.let(::Regex))
}

class Resolver

sealed class Result {
    object Success : Result()
    data class Failure(val message: String) : Result()
}

class HttpRequestPattern(val method: String, val path: String, val body: Value, val bodyRegex: Regex?) {
    fun matches(request: HttpRequest, resolver: Resolver, context: Any?, regex: Regex?): Result {
        if (!method.equals(request.method, ignoreCase = true)) return Result.Failure("Expected method $method, got ${request.method}")
        if (path != request.path) return Result.Failure("Expected path $path, got ${request.path}")
        val actual = request.tempBody.toStringLiteral()
        if (body is StringValue && body.string == ANY_STRING) {
            if (request.tempBody !is StringValue) return Result.Failure("Expected a string body")
            if (bodyRegex != null && !bodyRegex.matches(actual)) return Result.Failure("Body does not match ${bodyRegex.pattern}")
            if (regex != null && !regex.matches(actual)) return Result.Failure("Body does not match ${regex.pattern}")
            return Result.Success
        }
        return if (body.toStringLiteral() == actual) Result.Success else Result.Failure("Body does not match the expectation")
    }

    companion object {
        const val ANY_STRING = "(string)"
    }
}

/**
 * The part of a contract that the stub server answers with: one operation and the JSON schema of
 * its 200 response, as a map read from YAML.
 */
class Feature(val method: String, val path: String, val responseSchema: Map<*, *>)
