/*
 * Stand-in for the io.ralraro stub server, which can't be had: a JDK HttpServer on host:port.
 * POST /_ralraro/expectations stores an expectation (200, or 400 when it can't be read). A request
 * to the feature's operation gets the first matching expectation's status and JSON body; with none
 * it gets 200, header X-Ralraro-Type: random and a body made at random from the response schema.
 */
package io.ralraro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.mock.mockFromJSON
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

interface ContractStub : Closeable

class HttpStub(
    private val feature: Feature,
    host: String = "localhost",
    port: Int = 9000,
    private val log: (String) -> Unit = ::println
) : ContractStub {
    private val expectations = CopyOnWriteArrayList<ScenarioStub>()
    private val server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        createContext("/") { exchange -> exchange.use(::handle) }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        if (method == "POST" && path == "/_ralraro/expectations") {
            val stored = runCatching { mockFromJSON(parsedJSONObject(body).jsonObject) }
            stored.onSuccess { expectations.add(it) }.onFailure { log("Could not read expectation: ${it.message}") }
            return respond(exchange, if (stored.isSuccess) 200 else 400, "{}")
        }
        if (method != feature.method || path != feature.path) return respond(exchange, 404, "{}")

        val request = HttpRequest(method, path, StringValue(body))
        val match = expectations.firstOrNull { it.request.toPattern().matches(request, Resolver(), null, null) is Result.Success }
        if (match != null) return respond(exchange, match.response.status, match.response.body.toStringLiteral())

        exchange.responseHeaders.add("X-Ralraro-Type", "random")
        respond(exchange, 200, randomValue(feature.responseSchema).toStringLiteral())
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        fun randomValue(schema: Map<*, *>): Value {
            (schema["oneOf"] as? List<*>)?.let { return randomValue(it.random() as Map<*, *>) }
            if (schema["nullable"] == true && Random.nextBoolean()) return NullValue
            return when (schema["type"]) {
                "string" -> StringValue((1..8).map { ('a'..'z').random() }.joinToString(""))
                "integer" -> NumberValue(Random.nextInt(0, 1000))
                "number" -> NumberValue(Random.nextInt(0, 100000) / 100.0)
                "boolean" -> BooleanValue(Random.nextBoolean())
                "array" -> JSONArrayValue(List(Random.nextInt(1, 4)) { randomValue(schema["items"] as Map<*, *>) })
                else -> {
                    val properties = (schema["properties"] as? Map<*, *>).orEmpty()
                        .map { (name, property) -> name.toString() to randomValue(property as Map<*, *>) }
                    val additional = (schema["additionalProperties"] as? Map<*, *>)?.let { extra ->
                        (1..Random.nextInt(1, 4)).map { "column$it" to randomValue(extra) }
                    }.orEmpty()
                    JSONObjectValue((properties + additional).toMap())
                }
            }
        }
    }
}
