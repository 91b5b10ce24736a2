/*
 * One recorded statement: the request body the stub server is sent for it and the response body
 * to answer with. write saves it as {"query": ..., "response": ...} in a file named from the
 * SHA-256 digest of the request body, so the same statement always lands in the same file.
 */
package io.ralraro.jdbc.stub

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import java.io.File
import java.security.MessageDigest

data class StubExpectation(val requestBody: String, val response: JSONObjectValue) {
    /**
     * Returns false, writing nothing, when the file exists and overwrite is false.
     */
    fun write(directory: File, overwrite: Boolean): Boolean {
        val digest = MessageDigest.getInstance("SHA-256").digest(requestBody.toByteArray())
        val file = File(directory, DbValues.hex(digest) + ".json")
        if (file.exists() && !overwrite) return false
        println("Writing DB expectation to ${file.canonicalPath}")
        file.writeText(JSONObjectValue(mapOf("query" to StringValue(requestBody), "response" to response)).toStringLiteral())
        return true
    }
}
