/*
 * Stand-in for the io.ralraro logger, which can't be had: prints to standard output.
 */
package io.ralraro.core.log

fun consoleLog(message: String) {
    println(message)
}
