/*
 * Turns JDBC values into SQL literals and stub values, and names the type info file of a data
 * source. That file doesn't end in .json, since every .json file in the folder is read as a stub.
 */
package io.ralraro.jdbc.stub

import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

object DbValues {
    /**
     * Replaces each ? in turn with the next value as an SQL literal, so "where a = ? and b = ?"
     * with [1, "it's"] gives "where a = 1 and b = 'it''s'".
     */
    fun bindPlaceholders(query: String, placeholders: List<Any?>): StringValue {
        val values = placeholders.iterator()
        val bound = StringBuilder()
        query.forEach { c -> if (c == '?' && values.hasNext()) bound.append(sqlLiteral(values.next())) else bound.append(c) }
        return StringValue(bound.toString())
    }

    private fun sqlLiteral(value: Any?): String = when (value) {
        null -> "NULL"
        is Number, is Boolean -> value.toString()
        is ByteArray -> "X'" + hex(value) + "'"
        else -> "'" + value.toString().replace("'", "''") + "'"
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { ByteHexFormatter.formatHexByte(it) }

    fun toValue(value: Any?): Value = when (value) {
        null -> NullValue
        is Boolean -> BooleanValue(value)
        is Number -> NumberValue(value)
        is ByteArray -> StringValue(hex(value))
        else -> StringValue(value.toString())
    }

    fun expectationFile(directory: String, name: String): File = File(directory, "$name.typeinfo")

    fun typeInfoFile(directory: String, sourceName: String): File = expectationFile(directory, sourceName)
}
