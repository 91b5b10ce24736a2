/*
 * Turns a stored expectation file into a request pattern and tests query bodies against it. load
 * treats contents mentioning http-request, in any case, as a ready expectation and otherwise
 * builds one from raw query text, then keeps the parsed request's pattern; matchesBody wraps a
 * body in a POST to / and checks that pattern.
 */
package io.ralraro.jdbc.stub

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.StringValue
import io.ralraro.mock.mockFromJSON
import java.io.File

class StubMatcher (val pattern: HttpRequestPattern, val regex: Regex? = null) {
    fun matchesBody(body: String): Boolean {
        val request = HttpRequest("POST", "/", tempBody = StringValue(body))
        return pattern.matches(request, Resolver(), null, regex) is Result.Success
    }

    companion object Loader {
        fun load(file: File): StubMatcher {
            val contents = file.readText()
            val input = if (contents.contains("http-request", ignoreCase = true)) {
                parsedJSONObject(contents)
            } else {
                MockResultSetLoader.buildStubFromQuery(contents)
            }
            val request = mockFromJSON(input.jsonObject).request
            return StubMatcher(request.toPattern())
        }
    }
}
