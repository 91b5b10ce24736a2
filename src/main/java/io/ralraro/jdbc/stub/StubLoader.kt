/*
 * Posts a stub's JSON to the stub server's expectations endpoint and throws ContractException
 * unless the reply status is 200.
 */
package io.ralraro.jdbc.stub

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue

fun loadStub(host: String, port: Int, stub: JSONObjectValue, stubFrom: String?) {
    val stubURL = "http://${host}:${port}/_ralraro/expectations"
    val response = HttpClient.post(stubURL, stub.toStringLiteral())

    if(response.statusCode != 200) {
        val stubFromDescription =
            stubFrom?.let { "from $it" }.orEmpty()

        throw ContractException(
            listOf("Failed to load stub", stubFromDescription).joinToString(" ")
        )
    }
}
