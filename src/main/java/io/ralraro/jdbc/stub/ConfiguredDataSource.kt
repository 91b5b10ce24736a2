/*
 * Builds a DataSource from string settings and forwards every JDBC call to the data source made by
 * a StubDataSourceFactory. The constructor picks a connection target, builds the factory and takes
 * its data source. Every override reads that one object, and close shuts down the factory.
 */
package io.ralraro.jdbc.stub

import java.io.Closeable
import java.io.PrintWriter
import java.sql.Connection
import java.util.logging.Logger
import javax.sql.DataSource

class ConfiguredDataSource(
    host: String,
    port: String,
    stubPath: String?,
    enabled: String?,
    name: String?,
    type: String? = null
) : Closeable, DataSource {
    private var activeDataSource: DataSource
    private var manager: StubDataSourceFactory

    init {
        // Only a type of exactly "fast" selects DbStubServer, which runs the stub in this process,
        // and null or any other value gives StandardConnectionTarget. A non-numeric port such as
        // "abc" makes toInt throw, so construction fails.
        val target = if (type == "fast") DbStubServer(host, port.toInt(), name ?: "Unnamed Datasource") else StandardConnectionTarget(
            host,
            port.toInt(),
            name ?: "Unnamed Datasource"
        )
        // toBoolean gives true only for "true" in any letter case, so null or "yes" gives false.
        manager = StubDataSourceFactory(target, stubPath, enabled?.toBoolean() ?: false)
        activeDataSource = manager.createDataSource()
    }

    override
    fun getConnection(): Connection {
        return activeDataSource.connection
    }

    override
    fun getConnection(username: String, password: String): Connection {
        return activeDataSource.getConnection(username, password)
    }

    override
    fun <T> unwrap(iface: Class<T>): T {
        return activeDataSource.unwrap(iface)
    }

    override
    fun isWrapperFor(iface: Class<*>?): Boolean {
        return activeDataSource.isWrapperFor(iface)
    }

    override
    fun getLogWriter(): PrintWriter {
        return activeDataSource.logWriter
    }

    override
    fun setLogWriter(out: PrintWriter) {
        activeDataSource.logWriter = out
    }

    override
    fun setLoginTimeout(seconds: Int) {
        activeDataSource.loginTimeout = seconds
    }

    override
    fun getLoginTimeout(): Int {
        return activeDataSource.loginTimeout
    }

    override
    fun getParentLogger(): Logger {
        return activeDataSource.parentLogger
    }

    override fun close() {
        // Failures while shutting down are printed and otherwise ignored
        try {
            // Shutdown goes through the factory, not the data source.
            manager.close()
        } catch (e: Throwable) {
            println(e)
        }
    }
}
