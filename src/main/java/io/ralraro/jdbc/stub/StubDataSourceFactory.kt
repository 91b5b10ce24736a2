/*
 * Builds a JDBC DataSource whose statements run against Mockrunner mock connections: P6Spy wraps a
 * mock data source, and a P6Spy event listener intercepts each query or update just before it
 * runs. The listener gathers prepared-statement parameters per thread and asks the
 * ConnectionTarget for a matching expectation. It then loads the returned result set, update count
 * or generated keys into the mock connection's result-set handler, so the pending execution
 * returns them. Stubs come from JSON files in a directory at construction or are posted one at a
 * time, and a TypeInfo result set read from that directory backs the connection metadata.
 * createDataSource registers the factory in P6Spy's global factory list, and closeAll in the
 * companion closes and unregisters every such factory.
 */
package io.ralraro.jdbc.stub

import com.mockrunner.jdbc.AbstractResultSetHandler
import com.mockrunner.mock.jdbc.JDBCMockObjectFactory
import com.mockrunner.mock.jdbc.MockConnection
import com.mockrunner.mock.jdbc.MockDatabaseMetaData
import com.mockrunner.mock.jdbc.MockResultSet
import com.p6spy.engine.common.CallableStatementInformation
import com.p6spy.engine.common.ConnectionInformation
import com.p6spy.engine.common.PreparedStatementInformation
import com.p6spy.engine.common.ResultSetInformation
import com.p6spy.engine.common.StatementInformation
import com.p6spy.engine.event.JdbcEventListener
import com.p6spy.engine.spy.P6DataSource
import com.p6spy.engine.spy.P6Factory
import com.p6spy.engine.spy.P6LoadableOptions
import com.p6spy.engine.spy.P6ModuleManager
import com.p6spy.engine.spy.option.P6OptionsRepository
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.io.PrintWriter
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.util.logging.Logger
import javax.sql.DataSource

/**
 * source supplies expectations and the host and port. stubDirectory, when given, is read for JSON
 * stubs at construction and again for the type info file in createDataSource. verbose turns on
 * listener logging.
 */
class StubDataSourceFactory(private val source: ConnectionTarget, private val stubDirectory: String? = null, private val verbose: Boolean = false): P6Factory {
    constructor(source: ConnectionTarget) : this(source, null)
    /**
     * Host and port build a DbStubServer labelled "Local Datasource"; called with no arguments
     * this targets localhost:9000.
     */
    constructor(host: String = "localhost", port: Int = 9000) : this(DbStubServer(host, port, "Local Datasource"))
    constructor(host: String = "localhost", port: Int = 9000, stubDirectory: String?, verbose: Boolean = false) : this(DbStubServer(host, port, "Local Datasource"), stubDirectory, verbose)
    /**
     * Port-only forms fix the host to localhost and pass through to the host-and-port
     * constructors.
     */
    constructor(port:Int = 9000): this ("localhost", port)
    constructor(port:Int = 9000, stubDirectory: String?): this ("localhost", port, stubDirectory)

    init {
        // Runs after the constructor properties are set, so source is ready; a null directory
        // skips stub loading entirely.
        stubDirectory?.also(::loadStubs)
    }

    val isVerbose: Boolean get() = verbose

    val host: String get() = source.host
    val port: Int get() = source.port

    /**
     * Hands every .json file directly inside directory to source.loadExpectations, printing each
     * canonical path first. Subdirectories are not searched, and the order is whatever
     * File.listFiles returns, which guarantees none.
     */
    fun loadStubs(directory: String) {
        listJsonFiles(directory).forEach { file ->
            println("Loading stub from ${file.canonicalPath}")
            source.loadExpectations(file)
        }
    }

    private fun listJsonFiles(directory: String): List<File> {
        // listFiles returns null when the path is not a directory or cannot be read, and that
        // becomes an empty list, so a missing directory loads nothing and raises no error. The
        // extension check ignores case: stub.JSON and stub.json both match, stub.json.bak does
        // not.
        return File(directory)
            .listFiles()
            ?.filter { it.extension.lowercase() == "json" }
            .orEmpty()
    }

    /**
     * Turns a query-style JSON expectation into stub data and loads it through StubLoader for this
     * host and port. It then posts the data's string literal to the /_ralraro/expectations
     * endpoint on the same host and port. The steps run in that order, so a failure in the first
     * skips the second.
     */
    fun postExpectation(json: String) {
        val data = MockResultSetLoader.buildStubFromQuery(json)

        loadStub(host, port, data, "")
        HttpClient.post("http://$host:$port/_ralraro/expectations", data.toStringLiteral())
    }

    fun createDataSource(): DataSource {
        // Only factories of this kind stay registered with P6Spy, with this one added
        val factories = P6ModuleManager.getInstance().factories
        factories.removeIf { it !is StubDataSourceFactory }
        // The factory list belongs to P6Spy's singleton module manager and is shared by the whole
        // JVM, so other StubDataSourceFactory instances stay registered alongside this one until
        // closeAll removes them.
        factories.add(this)

        // Null when no stub directory was given or its type info file is absent; the connection
        // metadata then falls back to Mockrunner's default type info.
        val mockResultSet = loadTypeInfo(source.name, stubDirectory)

        val mockFactory = JDBCMockObjectFactory()
        mockFactory.registerMockDriver()
        return P6DataSource(MockDataSource(mockFactory, mockResultSet)).apply {
            // Each listener request calls getJdbcEventListener, which builds a new listener
            // object. Every listener therefore has its own per-thread query state, while all of
            // them share this factory's source and verbosity.
            setJdbcEventListenerFactory { this@StubDataSourceFactory.getJdbcEventListener() }
        }
    }

    /**
     * Reads the TypeInfo result set for a data source from the file that DbValues.typeInfoFile
     * names inside directory, printing each decision to standard output.
     */
    private fun loadTypeInfo(
        sourceName: String,
        directory: String?
    ): MockResultSet? {
        if(directory == null) {
            println("No stub directory provided for data source $sourceName")
            return null
        }

        val typeInfoFile = DbValues.typeInfoFile(directory, sourceName)

        println("Loading type info from ${typeInfoFile.canonicalPath} for data source $sourceName")
        if (!typeInfoFile.exists()) {
            println("The type info file ${typeInfoFile.canonicalPath} for data source $sourceName does not exist")
            return null
        }

        // The name TypeInfo only labels the mock result set; its rows and columns come entirely
        // from the file text.
        val mockResultSet = MockResultSet("TypeInfo")
        MockResultSetLoader.populateResultSet(typeInfoFile.readText(), mockResultSet)
        return mockResultSet
    }

    override fun getOptions(optionsRepository: P6OptionsRepository?): P6LoadableOptions {
        TODO("Not yet implemented")
    }

    /**
     * Minimal DataSource over a Mockrunner object factory. Login timeout, log writer and parent
     * logger are only stored and returned, and every connection it hands out carries metadata
     * backed by typeInfo.
     */
    class MockDataSource(private val factory: JDBCMockObjectFactory, private val typeInfo: MockResultSet?) : DataSource {
        /**
         * Defaults to a writer on standard output until setLogWriter replaces it, possibly with
         * null.
         */
        private var logWriter: PrintWriter? = PrintWriter(System.out)
        private var loginTimeout = 0
        private var parentLogger: Logger? = null

        override fun getLogWriter(): PrintWriter? {
            return logWriter
        }

        override fun setLogWriter(out: PrintWriter?) {
            logWriter = out
        }

        override fun setLoginTimeout(seconds: Int) {
            loginTimeout = seconds
        }

        override fun getLoginTimeout(): Int {
            return loginTimeout
        }

        override fun getParentLogger(): Logger? {
            return parentLogger
        }

        fun setParentLogger(logger: Logger?) {
            parentLogger = logger
        }

        /**
         * Wraps nothing, so unwrap always throws and isWrapperFor always answers false, whatever
         * the interface.
         */
        override fun <T : Any?> unwrap(iface: Class<T>?): T {
            throw SQLException("No object found for $iface")
        }

        override fun isWrapperFor(iface: Class<*>?): Boolean {
            return false
        }

        override fun getConnection(): Connection {
            // Metadata is reassigned on every call, so a connection handed out here reports this
            // data source's type info.
            val mockConnection = factory.mockConnection
            mockConnection.metaData = TypeInfoMetaData(typeInfo)
            return mockConnection
        }

        override fun getConnection(username: String?, password: String?): Connection {
            // Credentials are ignored; this delegates to the no-argument getConnection.
            return connection
        }

        /**
         * Overrides only getTypeInfo: it returns the loaded result set when present, otherwise
         * MockDatabaseMetaData's own result.
         */
        class TypeInfoMetaData(private val typeInfo: MockResultSet?): MockDatabaseMetaData() {
            override fun getTypeInfo(): ResultSet {
                return typeInfo ?: super.getTypeInfo()
            }
        }
    }

    /**
     * Builds the listener that does the stubbing. The four before-execute hooks look up the
     * expectation, and onAfterPreparedStatementSet collects bind values ahead of them. The
     * remaining hooks only log and delegate, two of them dropping unused bind values first.
     */
    override fun getJdbcEventListener(): JdbcEventListener {
        return object : JdbcEventListener() {
            /**
             * Holds the statement being bound on the current thread, starting as null. The first
             * parameter setter creates it, and handleResultSet resets it to null when using it, as
             * do execute and executeBatch, so threads executing at the same time keep separate
             * parameters.
             */
            val queries: ThreadLocal<IncomingQuery?> = ThreadLocal.withInitial {null}

            /**
             * Prints only when the factory was built with verbose set.
             */
            fun log(message: String) {
                if (isVerbose) println(message)
            }

            override fun onBeforeExecuteQuery(statementInformation: PreparedStatementInformation?) {
                log("METHOD: onBeforeExecuteQuery")

                // P6Spy's statement information exposes the underlying connection; if there is
                // none, the query stops with an exception instead of running unstubbed.
                val realConnection = statementInformation?.connectionInformation?.connection ?: throw Exception("Couldn't get a connection for the statement, please contact the Ralraro team.")
                // Only Mockrunner connections are stubbed; any other connection runs the query
                // untouched.
                if (realConnection is MockConnection) {
                    // This hook passes no inlined SQL, only the statement text with placeholders,
                    // so handleResultSet matches that text together with the parameters collected
                    // for this thread.
                    val sqlToUse = statementInformation.sql
                    val handler = realConnection.preparedStatementResultSetHandler

                    handleResultSet(null, sqlToUse, handler)
                }

                super.onBeforeExecuteQuery(statementInformation)
            }

            override fun onBeforeExecuteQuery(statementInformation: StatementInformation?, sql: String) {
                log("METHOD: onBeforeExecuteQuery")

                val realConnection = statementInformation?.connectionInformation?.connection ?: throw Exception("Couldn't get a connection for the statement, please contact the Ralraro team.")
                if (realConnection is MockConnection) {
                    // Plain statements offer both sqlWithValues and the raw sql argument, and
                    // handleResultSet chooses between them.
                    val sqlToUse = statementInformation.sqlWithValues
                    // A MockConnection keeps separate handlers for plain and prepared statements,
                    // so the stub must go to the handler for the kind of statement being run.
                    val handler = realConnection.statementResultSetHandler

                    handleResultSet(sqlToUse, sql, handler)
                }

                super.onBeforeExecuteQuery(statementInformation, sql)
            }

            /**
             * Updates follow the same path as queries, so an expectation can supply an update
             * count and generated keys as well as rows.
             */
            override fun onBeforeExecuteUpdate(statementInformation: PreparedStatementInformation?) {
                log("METHOD: onBeforeExecuteUpdate")

                val realConnection = statementInformation?.connectionInformation?.connection ?: throw Exception("Couldn't get a connection for the statement, please contact the Ralraro team.")
                if (realConnection is MockConnection) {
                    val sqlToUse = statementInformation.sql
                    val handler = realConnection.preparedStatementResultSetHandler

                    handleResultSet(null, sqlToUse, handler)
                }

                super.onBeforeExecuteQuery(statementInformation)
            }

            override fun onBeforeExecuteUpdate(statementInformation: StatementInformation?, sql: String) {
                log("METHOD: onBeforeExecuteUpdate")

                val realConnection = statementInformation?.connectionInformation?.connection ?: throw Exception("Couldn't get a connection for the statement, please contact the Ralraro team.")
                if (realConnection is MockConnection) {
                    val sqlToUse = statementInformation.sqlWithValues
                    val handler = realConnection.statementResultSetHandler

                    handleResultSet(sqlToUse, sql, handler)
                }

                super.onBeforeExecuteQuery(statementInformation, sql)
            }

            override fun onAfterPreparedStatementSet(
                statementInformation: PreparedStatementInformation?,
                parameterIndex: Int,
                value: Any?,
                e: SQLException?
            ) {
                log("METHOD: onAfterPreparedStatementSet")

                // The first setter on this thread opens a new IncomingQuery from the statement's
                // SQL; later setters append to it until an execution hook consumes it.
                if(queries.get() == null) {
                    val sql = statementInformation?.sql ?: throw ContractException("No SQL found in prepared statement (onAfterPreparedStatementSet), please contact the Ralraro team.")
                    queries.set(IncomingQuery(sql))
                }

                addParameter(parameterIndex, value)

                super.onAfterPreparedStatementSet(statementInformation, parameterIndex, value, e)
            }

            /**
             * Sets index - 1 because JDBC parameters are numbered from one, so setting parameter 1
             * and then parameter 2 yields [v1, v2]. Parameters not yet set are padded with null, and
             * setting an index again replaces its value.
             */
            private fun addParameter(index: Int, value: Any?) {
                // Not null here because onAfterPreparedStatementSet creates the query before
                // calling this.
                val query = queries.get()!!
                while (query.paramList.size < index) query.paramList.add(null)
                query.paramList[index - 1] = value
                queries.set(query)
            }

            /**
             * Chooses the SQL text and asks source for an expectation tagged with the current
             * thread. It then clears the pending query and loads whatever the expectation returns
             * into handler as global results, which the statement about to execute will return.
             */
            private fun handleResultSet(sqlWithValues: String?, sql: String?, handler: AbstractResultSetHandler) {
                val query = queries.get()

                val paramList = query?.paramList ?: mutableListOf()

                // Cleared before the lookup and the results are loaded, so the next statement on
                // this thread starts a fresh parameter list even when the lookup throws.
                queries.set(null)

                // With bound parameters, the placeholder SQL is matched together with the
                // parameter list. Without them, the inlined sqlWithValues is preferred, falling
                // back to sql. For example, select * from t where id = ? with 5 bound sends that
                // text and [5], while a plain statement sends its SQL with values already inlined
                // and an empty list.
                val sqlToUse = if (paramList.isNotEmpty()) {
                    sql ?: throw Exception("Can't understand why there are params but sql is empty")
                } else {
                    sqlWithValues ?: sql
                    ?: throw Exception("Can't understand why there are params but sql and sqlWithValues are both empty")
                }

                val result = source.createExpectation(sqlToUse, paramList, threadTags())

                // An absent or empty result set string leaves the handler's existing global result
                // set unchanged.
                result.resultSet?.takeIf { it.isNotEmpty() }?.also { json ->
                    val resultSet = handler.createResultSet()
                    MockResultSetLoader.populateResultSet(json, resultSet)
                    handler.prepareGlobalResultSet(resultSet)
                }

                // An update count is applied whenever the expectation carries one, zero included.
                result.updateCount?.also(handler::prepareGlobalUpdateCount)

                // Generated keys are loaded only when non-empty, into their own result set kept
                // apart from the query rows.
                result.generatedKeys?.takeIf { it.isNotEmpty() }?.also { keys ->
                    val resultSet = handler.createResultSet()
                    MockResultSetLoader.populateResultSet(keys, resultSet)
                    handler.prepareGlobalGeneratedKeys(resultSet)
                }
            }

            /**
             * Tags the expectation with the calling thread; thread id 1 gives [thread-1].
             */
            private fun threadTags(): List<String> {
                return listOf("[thread-${Thread.currentThread().id}]")
            }

            /**
             * This hook and every one after it only log, with a leading asterisk marking
             * pass-through hooks, and then call the base listener; onBeforeExecute for prepared
             * statements and onBeforeExecuteBatch also drop the thread's pending parameters.
             */
            override fun onBeforeResultSetNext(resultSetInformation: ResultSetInformation?) {
                log("*METHOD: onBeforeResultSetNext")
                super.onBeforeResultSetNext(resultSetInformation)
            }

            override fun onAfterCallableStatementSet(
                statementInformation: CallableStatementInformation?,
                parameterName: String?,
                value: Any?,
                e: SQLException?
            ) {
                log("*METHOD: onAfterCallableStatementSet")
                super.onAfterCallableStatementSet(statementInformation, parameterName, value, e)
            }

            override fun onAfterCommit(
                connectionInformation: ConnectionInformation?,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                log("*METHOD: onAfterCommit")
                super.onAfterCommit(connectionInformation, timeElapsedNanos, e)
            }

            override fun onAfterConnectionClose(connectionInformation: ConnectionInformation?, e: SQLException?) {
                log("*METHOD: onAfterConnectionClose")
                super.onAfterConnectionClose(connectionInformation, e)
            }

            override fun onAfterExecute(
                statementInformation: PreparedStatementInformation?,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                log("*METHOD: onAfterExecute")
                super.onAfterExecute(statementInformation, timeElapsedNanos, e)
            }

            override fun onAfterExecute(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                sql: String?,
                e: SQLException?
            ) {
                log("*METHOD: onAfterExecute")
                super.onAfterExecute(statementInformation, timeElapsedNanos, sql, e)
            }

            override fun onAfterExecuteQuery(
                statementInformation: PreparedStatementInformation?,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                log("*METHOD: onAfterExecuteQuery")
                super.onAfterExecuteQuery(statementInformation, timeElapsedNanos, e)
            }

            override fun onAfterExecuteQuery(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                sql: String?,
                e: SQLException?
            ) {
                log("*METHOD: onAfterExecuteQuery")
                super.onAfterExecuteQuery(statementInformation, timeElapsedNanos, sql, e)
            }

            /**
             * The row count reported after an update is only logged here; the count the caller
             * receives was already set by handleResultSet before execution.
             */
            override fun onAfterExecuteUpdate(
                statementInformation: PreparedStatementInformation?,
                timeElapsedNanos: Long,
                rowCount: Int,
                e: SQLException?
            ) {
                log("*METHOD: onAfterExecuteUpdate")
                super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, rowCount, e)
            }

            override fun onAfterGetConnection(connectionInformation: ConnectionInformation?, e: SQLException?) {
                log("*METHOD: onAfterGetConnection")
                super.onAfterGetConnection(connectionInformation, e)
            }

            override fun onAfterGetResultSet(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                log("*METHOD: onAfterGetResultSet")
                super.onAfterGetResultSet(statementInformation, timeElapsedNanos, e)
            }

            override fun onAfterResultSetClose(resultSetInformation: ResultSetInformation?, e: SQLException?) {
                log("*METHOD: onAfterResultSetClose")
                super.onAfterResultSetClose(resultSetInformation, e)
            }

            override fun onAfterResultSetGet(
                resultSetInformation: ResultSetInformation?,
                columnIndex: Int,
                value: Any?,
                e: SQLException?
            ) {
                log("*METHOD: onAfterResultSetGet")
                super.onAfterResultSetGet(resultSetInformation, columnIndex, value, e)
            }

            override fun onAfterResultSetGet(
                resultSetInformation: ResultSetInformation?,
                columnLabel: String?,
                value: Any?,
                e: SQLException?
            ) {
                log("*METHOD: onAfterResultSetGet")
                super.onAfterResultSetGet(resultSetInformation, columnLabel, value, e)
            }

            override fun onAfterResultSetNext(
                resultSetInformation: ResultSetInformation?,
                timeElapsedNanos: Long,
                hasNext: Boolean,
                e: SQLException?
            ) {
                log("*METHOD: onAfterResultSetNext")
                super.onAfterResultSetNext(resultSetInformation, timeElapsedNanos, hasNext, e)
            }

            override fun onAfterRollback(
                connectionInformation: ConnectionInformation?,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                log("*METHOD: onAfterRollback")
                super.onAfterRollback(connectionInformation, timeElapsedNanos, e)
            }

            override fun onAfterSetAutoCommit(
                connectionInformation: ConnectionInformation?,
                newAutoCommit: Boolean,
                oldAutoCommit: Boolean,
                e: SQLException?
            ) {
                log("*METHOD: onAfterSetAutoCommit")
                super.onAfterSetAutoCommit(connectionInformation, newAutoCommit, oldAutoCommit, e)
            }

            override fun onAfterStatementClose(statementInformation: StatementInformation?, e: SQLException?) {
                log("*METHOD: onAfterStatementClose")
                super.onAfterStatementClose(statementInformation, e)
            }

            override fun onBeforeSetAutoCommit(
                connectionInformation: ConnectionInformation?,
                newAutoCommit: Boolean,
                currentAutoCommit: Boolean
            ) {
                log("*METHOD: onBeforeSetAutoCommit")
                super.onBeforeSetAutoCommit(connectionInformation, newAutoCommit, currentAutoCommit)
            }

            override fun onBeforeAddBatch(statementInformation: PreparedStatementInformation?) {
                log("*METHOD: onBeforeAddBatch")
                super.onBeforeAddBatch(statementInformation)
            }

            override fun onBeforeExecute(statementInformation: PreparedStatementInformation?) {
                log("*METHOD: onBeforeExecute")
                // execute() is not stubbed, so its bound parameters are dropped here.
                queries.set(null)
                super.onBeforeExecute(statementInformation)
            }

            override fun onAfterExecuteUpdate(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                sql: String?,
                rowCount: Int,
                e: SQLException?
            ) {
                log("*METHOD: onAfterExecuteUpdate")
                super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, sql, rowCount, e)
            }

            override fun onBeforeCommit(connectionInformation: ConnectionInformation?) {
                log("*METHOD: onBeforeCommit")
                super.onBeforeCommit(connectionInformation)
            }

            override fun onBeforeAddBatch(statementInformation: StatementInformation?, sql: String?) {
                log("*METHOD: onBeforeAddBatch")
                super.onBeforeAddBatch(statementInformation, sql)
            }

            override fun onBeforeExecute(statementInformation: StatementInformation?, sql: String?) {
                log("*METHOD: onBeforeExecute")
                super.onBeforeExecute(statementInformation, sql)
            }

            /**
             * No batch hook here consults source, so batch executions get no expectation lookup.
             */
            override fun onBeforeExecuteBatch(statementInformation: StatementInformation?) {
                log("*METHOD: onBeforeExecuteBatch")
                queries.set(null)
                super.onBeforeExecuteBatch(statementInformation)
            }

            override fun onBeforeRollback(connectionInformation: ConnectionInformation?) {
                log("*METHOD: onBeforeRollback")
                super.onBeforeRollback(connectionInformation)
            }

            override fun onAfterAddBatch(
                statementInformation: PreparedStatementInformation?,
                timeElapsedNanos: Long,
                e: SQLException?
            ) {
                log("*METHOD: onAfterAddBatch")
                super.onAfterAddBatch(statementInformation, timeElapsedNanos, e)
            }

            override fun onAfterAddBatch(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                sql: String?,
                e: SQLException?
            ) {
                log("*METHOD: onAfterAddBatch")
                super.onAfterAddBatch(statementInformation, timeElapsedNanos, sql, e)
            }

            override fun onAfterExecuteBatch(
                statementInformation: StatementInformation?,
                timeElapsedNanos: Long,
                updateCounts: IntArray?,
                e: SQLException?
            ) {
                log("*METHOD: onAfterExecuteBatch")
                super.onAfterExecuteBatch(statementInformation, timeElapsedNanos, updateCounts, e)
            }

            override fun onBeforeGetConnection(connectionInformation: ConnectionInformation?) {
                log("*METHOD: onBeforeGetConnection")
                super.onBeforeGetConnection(connectionInformation)
            }

        }
    }

    /**
     * Closes the connection target; the factory stays in P6Spy's list until closeAll removes it.
     */
    fun close() {
        source.close()
    }

    /**
     * Acts on every StubDataSourceFactory currently registered with P6Spy.
     */
    companion object Registry {
        @JvmStatic
        fun closeAll() {
            val factories = P6ModuleManager.getInstance().factories
            // Loops over a filtered copy, so removing entries from the shared list during the loop
            // does not disturb it; each factory is closed before it is unregistered.
            val stubFactories = factories.filterIsInstance<StubDataSourceFactory>()
            stubFactories.forEach {
                it.close()
                factories.remove(it)
            }
        }
    }

    /**
     * A pending prepared-statement call: its SQL text and its bind values in parameter order;
     * addParameter mutates paramList in place.
     */
    data class IncomingQuery(val query: String, val paramList: MutableList<Any?> = mutableListOf())
}
