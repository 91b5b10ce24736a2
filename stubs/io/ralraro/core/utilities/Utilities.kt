/*
 * Stand-in for io.ralraro string and exception helpers, which can't be had.
 */
package io.ralraro.core.utilities

fun String.capitalizeFirstChar(): String = replaceFirstChar { it.uppercaseChar() }

// The message of the exception followed by those of its causes, e.g. "outer: inner"
fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause }.map { it.message ?: it.javaClass.name }.joinToString(": ")
