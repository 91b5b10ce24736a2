/*
 * Checks three rules on stub data: placeholder binding produces SQL literals, a queryRegex
 * expectation matches only the bodies it fits, and rows loaded into a MockResultSet take their
 * column types from the first row.
 */
package io.ralraro.jdbc.stub

import com.mockrunner.mock.jdbc.MockResultSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.sql.Types

class RulesTest {
    @Test
    fun `placeholders are bound as SQL literals in order`() {
        val bound = DbValues.bindPlaceholders("f(?, ?, ?, ?, ?)", listOf(1, "it's", null, byteArrayOf(10, -1), true))
        // The bytes 10 and -1 become X'0aff'. The quote in it's is doubled, null becomes NULL, and
        // the number and boolean keep their toString form.
        assertEquals("f(1, 'it''s', NULL, X'0aff', true)", bound.toStringLiteral())
    }

    @Test
    fun `a queryRegex expectation matches only bodies that fit it`(@TempDir directory: File) {
        val file = File(directory, "regex.json").apply { writeText("""{"queryRegex": "select .* from users", "response": {"rows": []}}""") }
        val matcher = StubMatcher.load(file)
        assertTrue(matcher.matchesBody("select name from users"))
        assertFalse(matcher.matchesBody("delete from users"))
        // Even when the file's pattern fits the body, an extra regex that doesn't fit stops the
        // match.
        assertFalse(StubMatcher(matcher.pattern, Regex("select id .*")).matchesBody("select name from users"))
    }

    @Test
    fun `rows are typed from the first row and coerced`() {
        val resultSet = MockResultSet("rows")
        // The first row fixes the column types: n is numeric, d is tagged as a date, and s is a
        // string.
        MockResultSetLoader.populateResultSet("""[{"n": 1, "d": "(mocktype:date) 2024-01-02", "s": "x"}, {"n": "oops", "d": "2024-01-03", "s": null}]""", resultSet)
        assertEquals(Types.DATE, resultSet.metaData.getColumnType(2))
        assertEquals(listOf(1, "2024-01-02", "x"), resultSet.getRow(1))
        // The text "oops" in the numeric column comes back as "0". The untagged date string and
        // the null are kept as given.
        assertEquals(listOf("0", "2024-01-03", null), resultSet.getRow(2))
    }
}
