/*
 * Where a stubbed data source sends its statements: a stub server at host and port that is given
 * expectation files and answers each query with a StubResult.
 */
package io.ralraro.jdbc.stub

import java.io.Closeable
import java.io.File

interface ConnectionTarget : Closeable {
    val host: String
    val port: Int
    val name: String

    fun loadExpectations(file: File)

    fun createExpectation(query: String?, placeholders: List<Any?>, labels: List<String>): StubResult

    override fun close()
}
