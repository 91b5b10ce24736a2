/*
 * Wraps a JDBC data source so its traffic can be captured and saved as stub expectations.
 * Construction creates the expectations directory, loads its JSON expectations as StubMatchers,
 * may write the driver's type info, wraps the source with P6Spy so each listener receives this
 * object, and starts a writer thread. Every five seconds that thread saves new entries in stubs,
 * skipping any an existing expectation matches unless enabled is false; close waits for it to
 * catch up, then stops it.
 */
package io.ralraro.jdbc.stub

import com.p6spy.engine.spy.P6DataSource
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.Closeable
import java.io.File
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Paths
import java.sql.Connection
import java.sql.ResultSet
import java.util.Vector
import java.util.logging.Logger
import javax.sql.DataSource

class StubbingDataSource(
    source: DataSource,
    val jdbcUrl: String,
    private val expectationsDir: String,
    private val expectationsFileName: String,
    initTypeInfo: Boolean = false
) : Closeable, DataSource {

    /**
     * Four-argument calls pick this constructor over the primary's default, so they write type
     * info unless the file exists; only an explicit false skips it.
     */
    constructor(
        source: DataSource,
        jdbcUrl: String,
        expectationsDir: String,
        expectationsFileName: String
    ) : this(source, jdbcUrl, expectationsDir, expectationsFileName, true)

    /**
     * The writer thread reads this by index while other threads may add to it; nothing here
     * removes entries, so indexes below a snapshot of size stay valid.
     */
    var stubs = Vector<StubExpectation>()
    /**
     * Index of the first stub the writer has not yet handled, read and set under this object's
     * monitor.
     */
    private var stubsWritten = 0

    var enabled = true
    var overwrite = false
    var active = true

    /**
     * Loaded once, before the init blocks run, in declaration order; files added later are not
     * consulted, and a .json file that fails to load makes construction throw.
     */
    private val expectations = File(expectationsDir).canonicalFile.apply {
        if (!exists()) {
            println("Creating DB expectations directory ${this.path}")
            this.mkdirs()
        }
        println("Loading existing DB expectations from directory " + this.path)
    }.listFiles().orEmpty().filter { it.extension == "json" }.map{ StubMatcher.load(it) }

    init {
        if (initTypeInfo) source.connection.use { writeTypeInfo(it.metaData.typeInfo) }
    }

    /**
     * Returns early if the file exists, so an earlier capture is kept; otherwise each row becomes
     * a JSON object keyed by column name, with columns read from index 1.
     */
    fun writeTypeInfo(typeInfo: ResultSet) {
        val typeInfoFile = DbValues.expectationFile(expectationsDir, expectationsFileName)
        if (typeInfoFile.exists()) return

        val typeInfoRows = mutableListOf<Value>()

        while(typeInfo.next()){
            val row = mutableMapOf<String, Value>()
            (1..typeInfo.metaData.columnCount).map { i ->
                val columnName = typeInfo.metaData.getColumnName(i)
                row[columnName] = DbValues.toValue(typeInfo.getObject(i))
            }
            typeInfoRows.add(JSONObjectValue(row))
        }

        val typeInfoJson = JSONArrayValue(typeInfoRows)

        println("Writing initial TypeInfo ResultSet to ${typeInfoFile.canonicalPath}")
        typeInfoFile.writeText(typeInfoJson.toStringLiteral())
    }

    // Every 5 seconds, writes the stubs captured since the last pass
    private val writerThread = Thread {
        try {
            while (true) {
                var recorded = 0

                val start = synchronized(this@StubbingDataSource) {
                    stubsWritten
                }
                val end = stubs.size

                // With stubsWritten 3 and size 7, indexes 3 to 6 are handled and stubsWritten
                // becomes 7; stubs added meanwhile wait for the next pass. A stub that throws is
                // logged yet counted as handled, so it is not retried.
                if (start < end) {
                    (start until end).forEach { index ->
                        try {
                            val stub = stubs[index]
                            val shouldWrite = !enabled || matchesNoExpectation(stub)

                            if (shouldWrite) {
                                stub.write(File(expectationsDir), overwrite)

                                recorded++
                            }
                        } catch (e: Throwable) {
                            println(e.message)
                            e.printStackTrace()
                        }
                    }

                    println("Stubs created: $recorded")

                    synchronized(this@StubbingDataSource) {
                        stubsWritten = end
                    }
                }
                Thread.sleep(5000)
            }
        } catch (e: InterruptedException) {
            println("The stub writer thread was interrupted and has shut down.")
        }
    }

    // True when no loaded expectation already matches the stub's request body
    private fun matchesNoExpectation(stub: StubExpectation): Boolean {
        return expectations.none {
            it.matchesBody(stub.requestBody)
        }
    }

    var dataSource: DataSource

    init {
        Files.createDirectories(Paths.get(expectationsDir))
        dataSource = wrapWithSpy(source)
        writerThread.start()
    }

    override fun close() {
        awaitStubWrites(1000)

        if (writerThread.isAlive) writerThread.interrupt()
    }

    /**
     * Polls until the writer has handled every stub known at that check; millis is the pause
     * between checks, not a limit, and an interrupt becomes a RuntimeException.
     */
    fun awaitStubWrites(millis: Int) {
        while (true) {
            val writtenCount = synchronized(this) {
                stubsWritten
            }

            if (writtenCount >= stubs.size) {
                break
            }

            try {
                Thread.sleep(millis.toLong())
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }
    }

    private fun wrapWithSpy(source: DataSource): DataSource {
        val p6DataSource = P6DataSource(source)
        p6DataSource.setJdbcEventListenerFactory { SpyEventListener(this) }
        return p6DataSource
    }

    override fun getConnection(): Connection {
        return dataSource.connection
    }

    override fun getConnection(username: String, password: String): Connection {
        return dataSource.getConnection(username, password)
    }

    override fun <T : Any?> unwrap(iface: Class<T>): T {
        return dataSource.unwrap(iface)
    }

    override fun isWrapperFor(iface: Class<*>?): Boolean {
        return dataSource.isWrapperFor(iface)
    }

    override fun getLogWriter(): PrintWriter {
        return dataSource.logWriter
    }

    override fun setLogWriter(out: PrintWriter) {
        dataSource.logWriter = out
    }

    override fun setLoginTimeout(seconds: Int) {
        dataSource.loginTimeout = seconds
    }

    override fun getLoginTimeout(): Int {
        return dataSource.loginTimeout
    }

    override fun getParentLogger(): Logger {
        return dataSource.parentLogger
    }
}
