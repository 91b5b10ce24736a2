// Runs both jobs of the library: a stubbed query through ConfiguredDataSource, and a recording
// of two H2 statements into expectation files. Run with: mvn -B -q test-compile exec:java
package io.ralraro.jdbc.stub

import io.ralraro.core.utilities.exceptionCauseMessage
import org.h2.jdbcx.JdbcDataSource
import java.io.File
import java.net.ServerSocket

fun main() {
    // Port 0 lets the system pick a free port, and closing the socket at once frees it for the
    // stub server.
    val port = ServerSocket(0).use { it.localPort }
    ConfiguredDataSource("localhost", port.toString(), "src/test/resources/expectations", "false", "users", "fast").use { dataSource ->
        try {
            // This query can throw, for example when the licence check refuses the MOCK feature.
            // The catch then prints every message down the cause chain instead of rows.
            dataSource.connection.createStatement().executeQuery("select id, name from users where id = 1").use { rows ->
                while (rows.next()) println("Stubbed row: ${rows.getInt("ID")} ${rows.getString("NAME")}")
            }
        } catch (e: Exception) {
            println("Stubbed query stopped: ${exceptionCauseMessage(e)}")
        }
    }

    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
    // Without it, the table created on the next line would be gone before the recorder connects.
    val h2 = JdbcDataSource().apply { setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1") }
    h2.connection.use { it.createStatement().execute("create table if not exists users(id int primary key, name varchar(50))") }
    val directory = File("target/recorded-expectations")
    // Statements made through the recorder reach SpyEventListener, which adds one StubExpectation
    // per update and per fully read result set.
    StubbingDataSource(h2, "jdbc:h2:mem:example", directory.path, "users").use { recorder ->
        recorder.connection.use { connection ->
            connection.prepareStatement("insert into users(id, name) values (?, ?)").use {
                it.setInt(1, 1)
                it.setString(2, "Ada")
                // The parameters are bound into the placeholders, so this is recorded as "insert
                // into users(id, name) values (1, 'Ada')" with affectedRows 1.
                it.executeUpdate()
            }
            connection.createStatement().executeQuery("select id, name from users where id = 1").use { rows ->
                while (rows.next()) println("Recorded row: ${rows.getInt("ID")} ${rows.getString("NAME")}")
            }
        }
    }
    // listFiles gives null when the folder doesn't exist, hence orEmpty. Sorting makes the order
    // of the printed names stable.
    directory.listFiles().orEmpty().sorted().forEach { println("Recorded file: ${it.path}") }
}
