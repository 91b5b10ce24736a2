/*
 * Checks that queries through ConfiguredDataSource fail at the licence check, both with the fast
 * target and with no target type. It also checks that a stub server answers statements from
 * expectation files, whether loaded directly or posted by StandardConnectionTarget. Statements it
 * doesn't know get a made-up reply, and an unreadable expectation file throws ContractException.
 */
package io.ralraro.jdbc.stub

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket

class StubServerTest {
    /**
     * Port 0 lets the system choose a free port, which is released again when the socket closes.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `a query through ConfiguredDataSource stops at the licence check`() {
        // Only the fast target starts its own server, so only it can be given expectation files here
        for (type in listOf("fast", null)) {
            ConfiguredDataSource("localhost", freePort().toString(), "src/test/resources/expectations".takeIf { type == "fast" }, "false", "users", type).use { dataSource ->
                val error = assertThrows<Exception> {
                    dataSource.connection.createStatement().executeQuery("select id, name from users where id = 1")
                }
                // The cause chain is searched because the licence refusal may be wrapped in other
                // exceptions.
                assertTrue(exceptionCauseMessage(error).contains("licence service refused"), exceptionCauseMessage(error))

                // Parameters bound out of order still reach the lookup, which the licence check stops
                val statement = dataSource.connection.prepareStatement("select id, name from users where id = ? and name = ?")
                statement.setString(2, "Ada")
                statement.setInt(1, 1)
                // The refusal is expected from executeQuery, after both parameters have been set.
                assertTrue(exceptionCauseMessage(assertThrows<Exception> { statement.executeQuery() }).contains("licence service refused"))
            }
        }
    }

    @Test
    fun `the stub server answers loaded expectations and makes up the rest`(@TempDir directory: File) {
        val port = freePort()
        DbStubServer("localhost", port, "users").use { server ->
            server.loadExpectations(File("src/test/resources/expectations/users.json"))
            // StandardConnectionTarget posts this queryRegex file to the server already running on
            // the same port. From then on the server holds the expectations from both files.
            StandardConnectionTarget("localhost", port, "users").loadExpectations(
                File(directory, "update.json").apply { writeText("""{"queryRegex": "update users .*", "response": {"affectedRows": 2}}""") }
            )

            val stubbed = post("http://localhost:$port/", "select id, name from users where id = 1", "text/plain")
            assertFalse(stubbed.isRandom())
            assertEquals("""[{"ID":1,"NAME":"Ada"}]""", StubResult(stubbed.status, stubbed.body, true).resultSet)
            // "update users set name = 'B'" fits the regex "update users .*", so the stored
            // affectedRows of 2 comes back as the update count.
            assertEquals(2, StubResult(200, post("http://localhost:$port/", "update users set name = 'B'", "text/plain").body, true).updateCount)

            val unknown = post("http://localhost:$port/", "select 1", "text/plain")
            assertEquals(200, unknown.status)
            // "select 1" matches no expectation, yet the server still answers 200 and marks the
            // reply as made up.
            assertTrue(unknown.isRandom())
            val random = StubResult(unknown.status, unknown.body, false)
            // The made-up body must contain rows and generatedKeys as JSON arrays and an
            // affectedRows number.
            assertTrue(random.resultSet!!.startsWith("[") && random.generatedKeys!!.startsWith("[") && random.updateCount != null, unknown.body)

            val broken = File(directory, "broken.json").apply { writeText("""{"http-request": {}, "http-response": {"status": "none"}}""") }
            // The status "none" is not a number, so reading the expectation fails and
            // loadExpectations throws ContractException.
            assertThrows<ContractException> { server.loadExpectations(broken) }
        }
    }
}
