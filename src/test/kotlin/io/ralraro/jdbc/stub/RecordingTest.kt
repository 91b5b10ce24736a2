/*
 * Records an H2 merge and a select through StubbingDataSource and checks the files that are
 * written. A second recording must leave those files exactly as they were. The folder is then
 * served by a stub server, and both statements must be answered from the recorded files rather
 * than made up.
 */
package io.ralraro.jdbc.stub

import org.h2.jdbcx.JdbcDataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket

class RecordingTest {
    private val h2 = JdbcDataSource().apply { setURL("jdbc:h2:mem:recording;DB_CLOSE_DELAY=-1") }

    private fun record(directory: File) {
        // Uses the name h2, so one of the written files is the h2 type info file.
        StubbingDataSource(h2, "jdbc:h2:mem:recording", directory.path, "h2").use { recorder ->
            recorder.connection.use { connection ->
                connection.prepareStatement("merge into items(id, name) key(id) values (?, ?)").use {
                    it.setInt(1, 7)
                    it.setString(2, "it's")
                    // MERGE with key(id) inserts the row the first time and updates it on the
                    // second run, so record can run twice without a primary key error.
                    it.executeUpdate()
                }
                // The rows are read until next returns false, which records them. Closing
                // afterwards adds nothing, because recordRows has already removed that result
                // set's rows.
                connection.createStatement().executeQuery("select id, name from items").use { rows -> while (rows.next()) rows.getInt(1) }
            }
        }
    }

    @Test
    fun `recording writes replayable expectation files once`(@TempDir directory: File) {
        h2.connection.use { it.createStatement().execute("create table items(id int primary key, name varchar(20))") }
        record(directory)
        val written = directory.listFiles()!!.associate { it.name to it.readText() }
        // Three files: one expectation for the merge, one for the select, and the type info file.
        assertEquals(3, written.size, written.keys.toString())
        assertEquals(true, written.containsKey(DbValues.typeInfoFile(directory.path, "h2").name))

        record(directory)
        // The same request bodies hash to the same file names. Equal names and contents show that
        // the second recording added and changed nothing.
        assertEquals(written, directory.listFiles()!!.associate { it.name to it.readText() })

        val port = ServerSocket(0).use { it.localPort }
        DbStubServer("localhost", port, "h2").use { server ->
            StubDataSourceFactory(server, directory.path).createDataSource()
            // This is the body the recorder built: 7 and "it's" bound as the literals 7 and
            // 'it''s'.
            val update = post("http://localhost:$port/", "merge into items(id, name) key(id) values (7, 'it''s')", "text/plain")
            assertFalse(update.isRandom(), update.body)
            assertEquals(1, StubResult(update.status, update.body, true).updateCount)
            val query = post("http://localhost:$port/", "select id, name from items", "text/plain")
            // H2 upper-cases unquoted column labels, so the recorded row has the keys ID and NAME.
            assertEquals("""[{"ID":7,"NAME":"it's"}]""", StubResult(query.status, query.body, true).resultSet)
        }
    }
}
