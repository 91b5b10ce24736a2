/*
 * Column kinds that a "(mocktype:name) " prefix on a stubbed string value names, each with the
 * type name and java.sql.Types code of its column; Other is a plain string column.
 */
package io.ralraro.jdbc.stub

import java.sql.Types

enum class MockType(val columnTypeInfo: Pair<String, Int>) {
    Other("String" to Types.VARCHAR),
    Date("Date" to Types.DATE),
    Time("Time" to Types.TIME),
    Timestamp("Timestamp" to Types.TIMESTAMP),
    Decimal("Decimal" to Types.DECIMAL),
    Bigint("BigInt" to Types.BIGINT)
}
