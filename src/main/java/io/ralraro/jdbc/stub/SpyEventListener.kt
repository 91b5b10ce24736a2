/*
 * The P6Spy listener of a StubbingDataSource. It keeps each prepared statement's parameters, reads
 * every row that a query's result set is moved to, and when the result set ends or closes adds a
 * StubExpectation with those rows to the data source's stubs; an update adds one with its
 * affectedRows. The request body is made as the replay side sends it: a prepared statement with
 * parameters binds them into its placeholder SQL, any other statement sends its SQL unchanged.
 */
package io.ralraro.jdbc.stub

import com.p6spy.engine.common.PreparedStatementInformation
import com.p6spy.engine.common.ResultSetInformation
import com.p6spy.engine.common.StatementInformation
import com.p6spy.engine.event.JdbcEventListener
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import java.sql.SQLException
import java.util.Collections
import java.util.TreeMap
import java.util.WeakHashMap

class SpyEventListener(private val stubbingDataSource: StubbingDataSource) : JdbcEventListener() {
    private val parameters = Collections.synchronizedMap(WeakHashMap<PreparedStatementInformation, TreeMap<Int, Any?>>())
    private val rowsRead = Collections.synchronizedMap(WeakHashMap<ResultSetInformation, MutableList<Value>>())

    override fun onAfterPreparedStatementSet(statementInformation: PreparedStatementInformation, parameterIndex: Int, value: Any?, e: SQLException?) {
        parameters.getOrPut(statementInformation) { TreeMap() }[parameterIndex] = value
        super.onAfterPreparedStatementSet(statementInformation, parameterIndex, value, e)
    }

    override fun onAfterResultSetNext(resultSetInformation: ResultSetInformation, timeElapsedNanos: Long, hasNext: Boolean, e: SQLException?) {
        val rows = rowsRead.getOrPut(resultSetInformation) { mutableListOf() }
        if (hasNext) {
            val resultSet = resultSetInformation.resultSet
            val metaData = resultSet.metaData
            rows.add(JSONObjectValue((1..metaData.columnCount).associate { i -> metaData.getColumnLabel(i) to DbValues.toValue(resultSet.getObject(i)) }))
        } else {
            recordRows(resultSetInformation)
        }
        super.onAfterResultSetNext(resultSetInformation, timeElapsedNanos, hasNext, e)
    }

    override fun onAfterResultSetClose(resultSetInformation: ResultSetInformation, e: SQLException?) {
        recordRows(resultSetInformation)
        super.onAfterResultSetClose(resultSetInformation, e)
    }

    override fun onAfterExecuteUpdate(statementInformation: PreparedStatementInformation, timeElapsedNanos: Long, rowCount: Int, e: SQLException?) {
        if (e == null) record(statementInformation, mapOf("affectedRows" to NumberValue(rowCount)))
        super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, rowCount, e)
    }

    override fun onAfterExecuteUpdate(statementInformation: StatementInformation, timeElapsedNanos: Long, sql: String?, rowCount: Int, e: SQLException?) {
        if (e == null) record(statementInformation, mapOf("affectedRows" to NumberValue(rowCount)))
        super.onAfterExecuteUpdate(statementInformation, timeElapsedNanos, sql, rowCount, e)
    }

    private fun recordRows(resultSetInformation: ResultSetInformation) {
        val rows = rowsRead.remove(resultSetInformation) ?: return
        record(resultSetInformation.statementInformation, mapOf("rows" to JSONArrayValue(rows)))
    }

    private fun record(statementInformation: StatementInformation, response: Map<String, Value>) {
        if (!stubbingDataSource.active) return
        stubbingDataSource.stubs.add(StubExpectation(requestBody(statementInformation), JSONObjectValue(response)))
    }

    private fun requestBody(statementInformation: StatementInformation): String {
        val sql = statementInformation.statementQuery
        val bound = (statementInformation as? PreparedStatementInformation)?.let { parameters[it] }
        return if (bound.isNullOrEmpty()) sql else DbValues.bindPlaceholders(sql, bound.values.toList()).toStringLiteral()
    }
}
