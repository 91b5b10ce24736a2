/*
 * Posts text to a stub server with the JDK's HTTP client and returns the reply.
 */
package io.ralraro.jdbc.stub

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Holds the reply as the JDK client gives it: the numeric status, the whole body as text, and
 * every header name mapped to all of its values.
 */
data class MockResponse(val status: Int, val body: String, val headers: Map<String, List<String>>) {
    val statusCode: Int get() = status
}

/**
 * One JDK client is built once and shared by every post call. The fully qualified name is needed
 * because this file declares its own HttpClient object.
 */
private val client = java.net.http.HttpClient.newHttpClient()

fun post(url: String, body: String, contentType: String): MockResponse {
    val request = HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", contentType)
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build()
    // send blocks until the whole reply has arrived. Connection failures surface as exceptions
    // from post.
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    return MockResponse(response.statusCode(), response.body(), response.headers().map())
}

object HttpClient {
    /**
     * Sends JSON. The tests call the top-level post directly with text/plain for raw SQL bodies.
     */
    fun post(url: String, json: String): MockResponse = post(url, json, "application/json")
}
