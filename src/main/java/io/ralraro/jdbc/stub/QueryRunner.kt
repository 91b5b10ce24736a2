/*
 * Sends a query's text to a stub server and reports whether a real expectation answered. runQuery
 * checks the MOCK license feature first, printing and rethrowing any failure, then posts the query
 * literal as text/plain to host and port and logs the outcome; a reply whose X-Ralraro-Type
 * header contains random counts as unstubbed and gives shouldRecord false.
 */
package io.ralraro.jdbc.stub

import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.StringValue
import io.ralraro.jdbc.license.LicenseFeature
import io.ralraro.jdbc.license.checkFeature
import io.ralraro.license.core.LicenseResolver

fun runQuery(host: String, port: Int, query: StringValue, sql: String?, name: String, labels: List<String>): StubResult {
    runCatching {
        checkFeature(LicenseResolver, LicenseFeature.MOCK)
    }.onFailure {
        println(exceptionCauseMessage(it))
        throw it
    }
    // For example, labels [a, b] and name db give the prefix "a b db: ".
    val label = listOf(labels.joinToString(" "), "$name: ").joinToString(" ")
    println("${label}QUERY " + sql)
    val response = post("http://$host:$port/", query.toStringLiteral(), "text/plain")
    if (response.isRandom()) {
        println("${label}ERROR Query was not stubbed out: " + sql)
    } else {
        println("${label}QUERY " + sql)
        println("${label}RESPONSE " + response.body)
        println()
    }

    return StubResult(
        status = response.status,
        body = response.body,
        shouldRecord = response.headers["X-Ralraro-Type"]?.contains("random") != true
    )
}

fun MockResponse.isRandom(): Boolean {
    return headers.containsKey("X-Ralraro-Type") && headers.getOrDefault(
        "X-Ralraro-Type",
        emptyList<String>()
    ).contains("random")
}
