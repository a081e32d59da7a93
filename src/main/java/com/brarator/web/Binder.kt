/*
 * Binds members of a parsed WebJson object tree into Kotlin values, throwing ConvertException with
 * a member path and a token position when a member has the wrong kind or an out-of-range integer.
 * Obj wraps one object node with its path. Each accessor collects every member whose name matches,
 * converts them all in order and keeps the last result. List readers create child Obj instances
 * with indexed paths such as "path.items[2]". position turns a character offset into a line and
 * byte text for error messages.
 */
package com.brarator.web

import java.math.BigInteger

/**
 * Conversion helpers that bind members of parsed WebJson objects and report failures
 * as an error path plus the token's end position.
 */
object Binder {
    /**
     * Objects and arrays report the offset just past their opening bracket; scalar nodes report
     * their end offset.
     */
    fun tokenEnd(value: WebJson.Node): Int {
        return if (value is WebJson.JObject || value is WebJson.JArray) value.start + 1 else value.end
    }

    /** LineNumber is 0-based and BytePositionInLine is 0-based UTF-8 bytes after the final newline before the token. */
    fun position(text: String, position: Int): String {
        var line = 0
        var lineStart = 0
        for (index in 0 until position.coerceIn(0, text.length)) {
            if (text[index] == '\n') {
                line += 1
                lineStart = index + 1
            }
        }
        return "LineNumber: $line | BytePositionInLine: ${text.substring(lineStart, position.coerceIn(0, text.length)).toByteArray(Charsets.UTF_8).size}"
    }

    /** Carries only an error path and a byte position, no message and no stack trace. */
    class ConvertException(val path: String, val position: Int) : RuntimeException(null, null, false, false)

    /** A lenient object binder: member names match case-insensitively, last duplicate wins; unknown members are ignored. */
    class Obj(
        private val node: WebJson.JObject,
        private val path: String,
        val typeName: String,
    ) {
        private fun matches(name: String): List<kotlin.Pair<String, WebJson.Node>> {
            // Matches keep document order, which is what lets the last duplicate win.
            return node.members.filter { it.first.equals(name, ignoreCase = true) }.map { it.first!! to it.second }
        }

        private fun <T> last(name: String, convert: (WebJson.Node, String) -> T): T? {
            var found: T? = null
            var any = false
            // Every match is converted, so an earlier duplicate with a bad value still throws even
            // though a later one would have won.
            for ((matchName, matchValue) in matches(name)) {
                found = convert(matchValue, "$path.$matchName")
                any = true
            }
            // Null comes back both when no member matches and when the last match converted to
            // null.
            return if (any) found else null
        }

        private fun fail(value: WebJson.Node, path: String): Nothing {
            throw ConvertException(path, Binder.tokenEnd(value))
        }

        fun string(name: String): String? = last(name) { value, path -> stringOf(value, path) }
        private fun stringOf(value: WebJson.Node, path: String): String? {
            if (value is WebJson.JNull) return null
            return when (value) {
                is WebJson.JString -> value.value ?: fail(value, path)
                else -> fail(value, path)
            }
        }

        private fun integer(value: WebJson.Node, path: String, bits: Int): Long? {
            val text = when (value) {
                is WebJson.JNumber -> value.raw.also {
                    // Numbers must be plain integers: no fraction or exponent.
                    if (!Regex("-?[0-9]+").matches(it)) fail(value, path)
                }
                is WebJson.JString -> value.value?.also {
                    // Strings may carry an optional sign but only decimal digits.
                    if (!Regex("[+-]?[0-9]+").matches(it)) fail(value, path)
                }?.removePrefix("+")
                    ?: fail(value, path)
                is WebJson.JNull -> return null
                else -> fail(value, path)
            }
            // Parsing through BigInteger before the range check makes a value beyond Long, such as
            // twenty digits, fail with a position instead of overflowing.
            val parsed = BigInteger(text)
            // A bits value of 32 selects the Int range and any other value selects the Long range,
            // so 2147483648 fails for int but passes for longOrNull.
            val low = BigInteger.valueOf(if (bits == 32) Int.MIN_VALUE.toLong() else Long.MIN_VALUE)
            val high = BigInteger.valueOf(if (bits == 32) Int.MAX_VALUE.toLong() else Long.MAX_VALUE)
            if (parsed < low || parsed > high) fail(value, path)
            return parsed.toLong()
        }

        /**
         * An explicit JSON null fails here, while a missing member yields 0.
         */
        fun int(name: String): Int = last(name) { value, path -> integer(value, path, 32) ?: fail(value, path) }?.toInt() ?: 0
        fun intOrNull(name: String): Int? = last(name) { value, path -> integer(value, path, 32) }?.toInt()
        fun longOrNull(name: String): Long? = last(name) { value, path -> integer(value, path, 64) }

        private fun booleanOf(value: WebJson.Node, path: String): Boolean? {
            if (value is WebJson.JNull) return null
            return when (value) {
                is WebJson.JBool -> value.value
                else -> fail(value, path)
            }
        }

        /**
         * An explicit JSON null fails here, while a missing member yields false.
         */
        fun bool(name: String): Boolean = last(name) { value, path -> booleanOf(value, path) ?: fail(value, path) } ?: false
        fun boolOrNull(name: String): Boolean? = last(name) { value, path -> booleanOf(value, path) }

        /**
         * A null array element stays null in the list; any other non-string element fails at its
         * indexed path.
         */
        fun stringList(name: String): List<String?>? = last(name) { value, path ->
            when (value) {
                is WebJson.JNull -> null
                is WebJson.JArray -> value.items.mapIndexed { index, item -> stringOf(item, "$path[$index]") }
                else -> fail(value, path)
            }
        }

        /**
         * Each object element is read by a fresh Obj carrying the given typeName and an indexed
         * path; null elements stay null and other kinds fail at their own entry path.
         */
        fun <T> objectList(name: String, typeName: String, read: Obj.() -> T): List<T?>? = last(name) { value, path ->
            when (value) {
                is WebJson.JNull -> null
                is WebJson.JArray -> value.items.mapIndexed { index, item ->
                    val entryPath = "$path[$index]"
                    when (item) {
                        is WebJson.JObject -> Obj(item, entryPath, typeName).read()
                        is WebJson.JNull -> null
                        else -> fail(item, entryPath)
                    }
                }
                else -> fail(value, path)
            }
        }
    }
}
