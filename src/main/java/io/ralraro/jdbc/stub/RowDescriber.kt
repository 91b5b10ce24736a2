/*
 * Formats a row as space-separated key=[class] value pairs, nulls as key=null.
 */
package io.ralraro.jdbc.stub

object RowDescriber : (Map<String, Any?>) -> CharSequence {
    override fun invoke(row: Map<String, Any?>): CharSequence =
        row.map { (k, v) -> if (v != null) "$k=[${v.javaClass.name}] $v" else "$k=null" }.joinToString(" ")
}
