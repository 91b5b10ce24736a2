/*
 * Turns JSON stub definitions into Ralraro HTTP expectations and fills Mockrunner result sets
 * from JSON row arrays. toStubJsonObject either passes a full expectation through or has
 * buildStubFromQuery wrap a query/response pair in a POST-to-root template. populateResultSet
 * takes typed row maps from parseJsonRows, derives columns and metadata from the first row, then
 * reshapes each value and adds every row.
 */
package io.ralraro.jdbc.stub

import com.mockrunner.mock.jdbc.MockResultSet
import com.mockrunner.mock.jdbc.MockResultSetMetaData
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.sql.ResultSetMetaData
import java.sql.Types

object MockResultSetLoader {
    /**
     * Keys of the shorthand stub format; the tags are placeholders in the templates below,
     * replaced by encoded values.
     */
    private const val QUERY_KEY = "query"
    private const val RESPONSE_KEY = "response"

    private const val QUERY_TAG = "<query>"
    private const val RESPONSE_TAG = "<response>"

    private const val QUERY_REGEX_KEY = "queryRegex"
    private const val QUERY_REGEX_TAG = "<queryRegex>"

    // Matches a leading "(mocktype:<name>) " prefix on string values
    val mockTypePattern = Regex("^\\(mocktype:(\\w+)\\) ?")

    fun buildStubFromQuery(json: String): JSONObjectValue {
        val stub = parsedJSONObject(json).jsonObject

        // With queryRegex the request body is any string constrained by bodyRegex, otherwise it
        // must equal the query. Query text is JSON-encoded into a quoted string, while the
        // response text is spliced in raw and must itself be JSON. A missing query, queryRegex or
        // response key throws at the !!.
        return parsedJSONObject(if (stub.containsKey(QUERY_REGEX_KEY)) {
            """
        {
          "http-request": {
            "path": "/",
            "method": "POST",
            "body": "(string)",
            "bodyRegex": $QUERY_REGEX_TAG
          },
          "http-response": {
            "status": "200",
            "body": $RESPONSE_TAG
          }
        }
    """.trimIndent().replace(QUERY_REGEX_TAG, Json.encodeToString(stub[QUERY_REGEX_KEY]?.toStringLiteral()!!)).replace(RESPONSE_TAG, stub[RESPONSE_KEY]?.toStringLiteral()!!)
        } else {
            """
        {
          "http-request": {
            "path": "/",
            "method": "POST",
            "body": $QUERY_TAG
          },
          "http-response": {
            "status": "200",
            "body": $RESPONSE_TAG
          }
        }
    """.trimIndent().replace(QUERY_TAG, Json.encodeToString(stub[QUERY_KEY]?.toStringLiteral()!!)).replace(RESPONSE_TAG, stub[RESPONSE_KEY]?.toStringLiteral()!!)
        })
    }

    fun populateResultSet(json: String?, resultSet: MockResultSet) {
        // A null json throws here; an empty array returns with the result set untouched.
        val rows = parseJsonRows(json!!)

        if (rows.isEmpty()) return

        val columnNames = rows.map { it.keys }

        // Columns come from the first row's keys only; later rows are not checked against them.
        columnNames.first().forEach { resultSet.addColumn(it) }

        val metaData = MockResultSetMetaData()
        metaData.columnCount = rows.first().size

        val columnTypes = mutableMapOf<String, String>()

        // Metadata indices are 1-based, as JDBC requires. Only the first row's values set each
        // column's type, so a first-row 7 makes that column Integer for every row.
        rows.first().entries.forEachIndexed { index, (name, value) ->
            metaData.setColumnName(index + 1, name)
            metaData.setColumnLabel(index + 1, name)

            val (type, sqlType) = when (value) {
                is String -> mockTypeOf(value).columnTypeInfo
                is Int -> "Integer" to Types.INTEGER
                is Double -> "Double" to Types.DOUBLE
                is Float -> "Float" to Types.FLOAT
                is Number -> "Number" to Types.NUMERIC
                is Boolean -> "Boolean" to Types.BOOLEAN
                null -> "NULL" to Types.NULL
                else -> "String" to Types.VARCHAR
            }
            metaData.setColumnType(index + 1, sqlType)
            metaData.setColumnTypeName(index + 1, type)
            // Nullable is marked only when the first row holds null for that column.
            if (value == null) metaData.setNullable(index + 1, ResultSetMetaData.columnNullable)

            columnTypes[name] = type
        }
        resultSet.setResultSetMetaData(metaData)

        // Numbers become their text, so 7 becomes "7"; strings lose a recognized mocktype prefix;
        // booleans and nulls pass through.
        val mappedRows = rows.mapIndexed { rowIndex, row ->
            row.map { (columnName, value) ->
                val fixedValue = when (value) {
                    is String -> {
                        val type = mockTypeOf(value)
                        if (type == MockType.Other) value else mockTypePattern.replace(value, "")
                    }
                    is Number -> value.toString()
                    is Boolean -> value
                    null -> null
                    is Map<*, *> -> extractJsonValue(json, rowIndex, columnName)
                    else -> value
                }

                // Integer columns are parsed back to Int; null becomes the string "0", and text
                // that fails to parse becomes "0" after a printed message.
                if (columnTypes[columnName] == "Integer")
                    try { fixedValue?.toString()?.toInt() ?: "0".also { println("Column name $columnName is of type ${columnTypes[columnName]} but value is 0 so forcing it to 0") } } catch(e: Exception) { println("Column name $columnName is of type ${columnTypes[columnName]} but value is $fixedValue so coercing to 0"); "0" }
                else
                    fixedValue
            }
        }

        mappedRows.forEach { resultSet.addRow(it) }
    }

    /**
     * Returns Other without a prefix; otherwise looks up MockType by the captured name with its
     * first letter capitalized, so "(mocktype:abc)" resolves to Abc.
     */
    private fun mockTypeOf(value: Any): MockType {
        return value.toString().let { valueAsString ->
            val typeName = mockTypePattern.find(valueAsString)?.groups?.get(1)?.value ?: return@let MockType.Other
            MockType.valueOf(typeName.capitalizeFirstChar())
        }
    }

    /**
     * Reparses the whole document, picks the row by index and returns that column's object as
     * compact JSON; a non-object value fails the cast.
     */
    private fun extractJsonValue(json: String?, rowIndex: Int, columnName: String): String {
        return ((parsedJSON(json!!) as JSONArrayValue).list[rowIndex] as JSONObjectValue).jsonObject[columnName]?.let { (it as JSONObjectValue).toUnformattedStringLiteral() }!!
    }

    /**
     * Strings map to their content, true/false to Boolean, Int-sized numbers to Int, other numbers
     * to text, so 2.5 becomes "2.5"; nested objects or arrays become JSON text.
     */
    fun parseJsonRows(json: String): List<Map<String, Any?>> {
        return Json.parseToJsonElement(json).jsonArray.map { row ->
            row.jsonObject.mapValues { (_, element) ->
                when (element) {
                    is JsonNull -> null
                    is JsonPrimitive -> {
                        when {
                            element.isString -> element.content
                            element.booleanOrNull != null -> element.boolean
                            element.intOrNull != null -> element.int
                            else -> element.contentOrNull
                        }
                    }
                    else -> element.toString()
                }
            }
        }
    }

    /**
     * Any text containing http-response, even inside a query, is taken as a complete expectation.
     */
    fun toStubJsonObject(json: String): JSONObjectValue =
        if (json.contains("http-response"))
            parsedJSONObject(json)
        else
            buildStubFromQuery(json)
}
