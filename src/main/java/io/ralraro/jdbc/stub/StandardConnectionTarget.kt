/*
 * A ConnectionTarget for a stub server that already runs at host and port, outside this process:
 * expectation files are posted to it, and close leaves it running.
 */
package io.ralraro.jdbc.stub

import io.ralraro.core.value.StringValue
import java.io.File

class StandardConnectionTarget(
    override val host: String,
    override val port: Int,
    override val name: String
) : ConnectionTarget {
    override fun loadExpectations(file: File) {
        loadStub(host, port, MockResultSetLoader.toStubJsonObject(file.readText()), file.canonicalPath)
    }

    override fun createExpectation(query: String?, placeholders: List<Any?>, labels: List<String>): StubResult {
        val requestBody = if (placeholders.isEmpty()) StringValue(query!!) else DbValues.bindPlaceholders(query!!, placeholders)
        return runQuery(host = host, port = port, query = requestBody, sql = query, name = name, labels = labels)
    }

    override fun close() {}
}
