/*
 * Renders a byte as two lowercase hex digits, such as 10 as 0a.
 */
package io.ralraro.jdbc.stub

object ByteHexFormatter {
    fun formatHexByte(b: Byte): CharSequence {
        return String.format("%02x", b)
    }
}
