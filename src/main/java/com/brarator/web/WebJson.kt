/*
 * Turns JSON text into a tree of Node values that record where each value sits in the input, and
 * turns Kotlin values into JSON text. For parsing, parse builds a fresh Parser whose single cursor
 * moves through the string by recursive descent: parseValue looks at one character and hands off
 * to the object, array, string, literal or number reader, and each reader leaves the cursor just
 * past its token. For writing, Out appends to one StringBuilder; a stack of per-scope flags and an
 * afterName flag decide where commas go. writeString and allowedRaw choose escapes, and validUtf16
 * is what makes the parser report a string as null.
 */
package com.brarator.web

import java.util.Locale

/**
 * Dependency-free JSON reading and writing.
 *
 * The parser handles objects, arrays, strings with escapes, numbers, booleans and null. Trailing
 * commas are rejected, and nesting deeper than 64 levels fails.
 */
object WebJson {

    /**
     * position is the parser cursor at the moment of failure: the index of the offending
     * character, or the input length when the data ended too early.
     */
    class ParseException(message: String, val position: Int) : Exception(message)

    /** Parsed JSON. Object members keep their order and may repeat names. */
    sealed class Node(val start: Int, val end: Int)

    /** `start`/`end` are UTF-16 code-unit offsets into the input text. */
    class JObject(start: Int, end: Int, val members: List<Pair<String, Node>>) : Node(start, end)

    /** Array, `start`/`end` as for [JObject]. */
    class JArray(start: Int, end: Int, val items: List<Node>) : Node(start, end)

    /** String value; null when the decoded text contains a lone surrogate. */
    class JString(start: Int, end: Int, val value: String?) : Node(start, end)

    /** Raw numeric token; interpretation is the caller's business. */
    class JNumber(start: Int, end: Int, val raw: String) : Node(start, end)

    class JBool(start: Int, end: Int, val value: Boolean) : Node(start, end)

    class JNull(start: Int, end: Int) : Node(start, end)

    /**
     * The whole text must hold exactly one value with optional whitespace around it, or a
     * ParseException is thrown; each call uses its own Parser, so calls share no state.
     */
    fun parse(text: String): Node = Parser(text).parseDocument()

    // --- writing ----------------------------------------------------------------------------------

    /** A value that writes its own JSON text into an [Out]. */
    fun interface Writable {
        /**
         * An implementation should emit exactly one value through out's methods (value, or a
         * balanced begin/end pair) so that the comma bookkeeping stays correct.
         */
        fun writeJson(out: Out)
    }

    /** Serialises [value] to a JSON string. */
    fun write(value: Any?): String = Out().value(value).toString()

    /**
     * A streaming JSON writer appending to one [StringBuilder]. The `first` flag per open scope
     * drives commas. Names and values are separate calls; objects/arrays nest via begin/end.
     */
    class Out {
        val sb = StringBuilder()

        // One flag per open object/array: true until its first element has been written.
        private val first = ArrayList<Boolean>()
        // Set by name so that the value written next skips the comma logic, because that value
        // follows the ':' directly.
        private var afterName = false

        fun beginObject(): Out {
            comma(); sb.append('{'); first.add(true); return this
        }

        // No check is made that the scope being closed is an object, so begin and end calls must
        // be balanced; removeAt on an empty list throws.
        fun endObject(): Out {
            sb.append('}'); first.removeAt(first.size - 1); return this
        }

        fun beginArray(): Out {
            comma(); sb.append('['); first.add(true); return this
        }

        fun endArray(): Out {
            sb.append(']'); first.removeAt(first.size - 1); return this
        }

        // Trace: beginArray pushes true; value(1) finds true, flips it to false and writes no
        // comma; value(2) finds false and writes ',' first, giving [1,2]. With no open scope,
        // nothing is written.
        private fun comma() {
            if (afterName) {
                afterName = false; return
            }
            if (first.isNotEmpty()) {
                if (!first[first.size - 1]) sb.append(',') else first[first.size - 1] = false
            }
        }

        // The name takes the element's comma slot, so the value that follows is written without
        // one.
        fun name(name: String): Out {
            comma(); writeString(name, sb); sb.append(':'); afterName = true; return this
        }

        /** Property; `null` values are omitted entirely. */
        fun prop(name: String, value: Any?): Out {
            // So write(Obj("a" to null)) gives {}, whereas a Map entry with a null value is
            // written as "a":null.
            if (value == null) return this
            name(name); value(value); return this
        }

        /** Array element / scalar value. */
        fun value(value: Any?): Out {
            // Writable is tested before Obj, Map and the collection types, so a type that is also
            // one of those uses its own writer. Only Int and Long are handled as numbers; Double
            // or Float reaches the else branch and throws.
            when (value) {
                null -> {
                    comma(); sb.append("null")
                }

                is String -> {
                    comma(); writeString(value, sb)
                }

                is Boolean -> {
                    comma(); sb.append(if (value) "true" else "false")
                }

                is Int -> {
                    comma(); sb.append(value.toString())
                }

                is Long -> {
                    comma(); sb.append(value.toString())
                }

                // Self-serialising records write their own JSON text.
                is Writable -> value.writeJson(this)

                is Obj -> {
                    // Members go through prop, so null-valued members are left out.
                    beginObject(); for ((k, v) in value.props) prop(k, v); endObject()
                }

                is Map<*, *> -> {
                    // Keys are cast to String, so a non-String key throws ClassCastException.
                    beginObject(); for ((k, v) in value) name(k as String).value(v); endObject()
                }

                is IntArray -> {
                    // IntArray is neither an Iterable nor an Array<*>, so it needs its own branch.
                    beginArray(); for (v in value) this.value(v); endArray()
                }

                is Iterable<*> -> {
                    beginArray(); for (v in value) this.value(v); endArray()
                }

                is Array<*> -> {
                    beginArray(); for (v in value) this.value(v); endArray()
                }

                else -> throw IllegalArgumentException("not JSON-writable: ${value::class.java.name}")
            }
            return this
        }

        override fun toString(): String = sb.toString()
    }

    /** A property-bag object: `WebJson.write(Obj("a" to 1, "b" to "x"))` serialises `{"a":1,"b":"x"}`. */
    class Obj(vararg props: Pair<String, Any?>) {

        val props: List<Pair<String, Any?>>

        init {
            // The vararg arrives as an array; toList copies it into a list, and the cast only
            // changes the static type.
            @Suppress("UNCHECKED_CAST") this.props = props.toList() as List<Pair<String, Any?>>
        }
    }

    // Writes [s] as a quoted JSON string; characters that allowedRaw rejects are \u-escaped.
    fun writeString(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (allowedRaw(c)) {
                    sb.append(c)
                } else hexEscape(c, sb)
            }
        }
        sb.append('"')
    }

    private const val HEX = "0123456789ABCDEF"

    private fun hexEscape(c: Char, sb: StringBuilder) {
        val v = c.code
        sb.append("\\u").append(HEX[(v shr 12) and 0xF]).append(HEX[(v shr 8) and 0xF])
            .append(HEX[(v shr 4) and 0xF]).append(HEX[v and 0xF])
    }

    // Characters written verbatim: printable ASCII, and any other character that is not a
    // control, surrogate, private-use, unassigned or separator character. The BOM is always escaped.
    internal fun allowedRaw(c: Char): Boolean {
        val v = c.code
        // Codes below 0x20 that have short escapes never get here, because writeString handles
        // them first.
        if (v < 0x20) return false
        // DEL (0x7F) falls through to getType, which reports it as a control character, so it is
        // escaped.
        if (v < 0x7F) return true
        if (v == 0xFEFF) return false // byte order mark
        return when (Character.getType(c)) {
            15, 19, 18 -> false // control, surrogate, private use
            0, 13, 14, 12 -> false // unassigned, line / paragraph / space separator
            else -> true
        }
    }

    // --- parsing ----------------------------------------------------------------------------------

    private class Parser(private val s: String) {
        /**
         * This cursor is shared by all the readers. Each reader starts at its token's first
         * character and stops just past it, and the start/end offsets of each node are taken from
         * it.
         */
        private var pos = 0

        // Structural whitespace is exactly JSON's set: space, tab, LF, CR.
        private fun isWs(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\r'

        /** Parses exactly one JSON value surrounded by optional whitespace. */
        fun parseDocument(): Node {
            skipWs()
            // Empty or whitespace-only input fails here, at position equal to the length.
            if (pos >= s.length) fail("The input does not contain any JSON tokens. Expected the input to start with a valid JSON token, when isFinalBlock is true.")
            // The root value has depth 0, and each object or array adds one.
            val root = parseValue(0); skipWs()
            if (pos < s.length) {
                // For example, "1 2" fails at the '2'.
                fail("'${s[pos]}' is invalid after a single JSON value. Expected end of data.")
            }
            return root
        }

        /**
         * Returning Nothing lets fail be used where an expression is expected; the position it
         * reports is the current cursor.
         */
        private fun fail(message: String): Nothing = throw ParseException(message, pos)

        private fun skipWs() {
            while (pos < s.length && isWs(s[pos])) pos++
        }

        private fun requireValue() {
            if (pos >= s.length) fail("Expected a value but reached the end of data.")
        }

        // Callers skip whitespace before descending, so no skip is needed inside a value token.
        private fun parseValue(depth: Int): Node {
            requireValue()
            // The choice depends only on the first character; a malformed token such as "tru" is
            // then rejected by the reader it was handed to.
            return when (val c = s[pos]) {
                '{' -> parseObject(depth + 1); '[' -> parseArray(depth + 1)
                '"' -> { val st = pos; val str = parseString(); JString(st, pos, str) }
                't' -> literal("true") { st -> JBool(st, pos, true) }
                'f' -> literal("false") { st -> JBool(st, pos, false) }
                'n' -> literal("null") { st -> JNull(st, pos) }
                '-', in '0'..'9' -> parseNumber()
                // Printable ASCII is shown as is, anything else as the hex of its first UTF-8 byte.
                else -> {
                    val shown = if (c >= ' ' && c < '\u007f') c.toString()
                    else "0x" + String.format(Locale.ROOT, "%02X", c.toString().toByteArray(Charsets.UTF_8)[0].toInt() and 0xff)
                    fail("'$shown' is an invalid start of a value.")
                }
            }
        }

        private inline fun literal(word: String, make: (Int) -> Node): Node {
            val st = pos
            // Only the prefix is checked, so "[truex]" passes here and then fails on 'x' as
            // "invalid after a value".
            if (!s.startsWith(word, pos)) fail("'$word' is invalid JSON literal.")
            pos += word.length
            return make(st)
        }

        /**
         * Depth counts one per object or array, starting at 1 for an outermost one: 64 nested
         * arrays are accepted, and a 65th gets depth 65 and fails. This also limits how deep the
         * recursion goes.
         */
        private val MaxStackDepth = 64

        @Suppress("UNCHECKED_CAST")
        private fun parseObject(depth: Int): Node {
            // The check runs before the '{' is consumed, so the reported position is the bracket
            // itself.
            if (depth > MaxStackDepth)
                fail("The maximum configured depth of $MaxStackDepth has been exceeded.")
            val st = pos; pos++ // '{'
            val members = ArrayList<Pair<String?, Node>>(); skipWs()
            // "{}" and "{ }" end here, so in the loop below a '}' where a name should be always
            // follows a comma.
            if (pos < s.length && s[pos] == '}') { pos++; return JObject(st, pos, members as List<Pair<String, Node>>) }
            while (true) {
                skipWs()
                if (pos >= s.length) fail("Expected a property name but reached the end of data.")
                if (s[pos] != '"') {
                    // "{\"a\":1,}" reports the trailing comma, while "{,}" reports ',' as an
                    // invalid start of a property name.
                    if (s[pos] == '}' && members.isNotEmpty()) fail("The JSON object contains a trailing comma at the end which is not supported in this mode. Change the reader options.")
                    else fail("'${s[pos]}' is an invalid start of a property name. Expected a '\"'.")
                }
                val name = parseString(); skipWs()
                if (pos >= s.length || s[pos] != ':') fail("Expected ':' after a property name.")
                pos++; skipWs()
                // Duplicate names are all kept, in input order.
                val value = parseValue(depth); members.add(name to value); skipWs()
                if (pos >= s.length) fail("Expected either ',' or '}' but reached the end of data.")
                when (s[pos]) {
                    ',' -> pos++
                    '}' -> { pos++; return JObject(st, pos, members as List<Pair<String, Node>>) }
                    else -> fail("'${s[pos]}' is invalid after a value. Expected either ',', '}', or ']'.")
                }
            }
        }

        private fun parseArray(depth: Int): Node {
            // As for objects, the depth check happens before the '[' is consumed.
            if (depth > MaxStackDepth)
                fail("The maximum configured depth of $MaxStackDepth has been exceeded.")
            val st = pos; pos++ // '['
            val items = ArrayList<Node>(); skipWs()
            if (pos < s.length && s[pos] == ']') { pos++; return JArray(st, pos, items) }
            while (true) {
                skipWs()
                // "[1,]" fails here; "[,]" instead fails in parseValue on ','.
                if (pos < s.length && s[pos] == ']' && items.isNotEmpty()) fail("The JSON array contains a trailing comma at the end which is not supported in this mode. Change the reader options.")
                items.add(parseValue(depth)); skipWs()
                if (pos >= s.length) fail("Expected either ',' or ']' but reached the end of data.")
                when (s[pos]) {
                    ',' -> pos++
                    ']' -> { pos++; return JArray(st, pos, items) }
                    else -> fail("'${s[pos]}' is invalid after a value. Expected either ',', '}', or ']'.")
                }
            }
        }

        // Returns null when the decoded string contains a lone surrogate.
        private fun parseString(): String? {
            // Both callers check that the current character is '"' before calling.
            pos++ // opening quote (parseValue guarantees s[pos] == '"')
            val sb = StringBuilder()
            while (pos < s.length) {
                val c = s[pos]
                if (c == '"') {
                    pos++
                    val str = sb.toString()
                    return if (validUtf16(str)) str else null
                }
                if (c == '\\') {
                    pos++
                    if (pos >= s.length) fail("Expected end of string, but instead reached end of data.")
                    when (s[pos]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (pos + 4 >= s.length) fail("Expected end of string, but instead reached end of data.")
                            var cp = 0
                            for (i in 1..4) {
                                val h = Character.digit(s[pos + i], 16)
                                if (h < 0) fail("'${s[pos + i]}' is not a hex digit following '\\' inside a JSON string.")
                                // For example, the digits 00e9 give 0xE9 = 233, the character é.
                                cp = cp * 16 + h
                            }
                            // This moves the cursor onto the last hex digit; the pos++ below steps
                            // past it.
                            sb.append(cp.toChar()); pos += 4
                        }
                        else -> fail("'${s[pos]}' is an invalid escapable character within a JSON string. The string should be correctly escaped.")
                    }
                    pos++; continue
                }
                // Raw control characters are rejected, so a tab inside a string must be written as
                // \t.
                if (c.code < 0x20)
                    fail("'0x${Integer.toHexString(c.code).uppercase()}' is invalid within a JSON string. The string should be correctly escaped.")
                sb.append(c); pos++
            }
            // A string with no closing quote ends here.
            fail("Expected end of string, but instead reached end of data.")
        }

        // JSON number grammar: no leading '+', no bare fractions, no leading zeros. The token is
        // returned verbatim.
        private fun parseNumber(): Node {
            val st = pos
            if (s[pos] == '-') pos++
            if (pos >= s.length) fail("Expected a digit ('0'-'9') but reached the end of data.")
            // A leading '0' takes only itself, so "01" stops after the '0' and then fails on '1'
            // at the terminator check below.
            if (s[pos] == '0') pos++
            else if (s[pos] in '1'..'9') { while (pos < s.length && s[pos] in '0'..'9') pos++ }
            else fail("'${s[pos]}' is invalid within a number, immediately after a sign character ('+' or '-'). Expected a digit ('0'-'9').")
            // "1." fails because a digit must follow the point; "-0.5e+3" is accepted.
            if (pos < s.length && s[pos] == '.') {
                pos++
                if (pos < s.length && s[pos] in '0'..'9') { while (pos < s.length && s[pos] in '0'..'9') pos++ }
                else fail("Expected a digit after the decimal point.")
            }
            if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
                pos++
                if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
                if (pos < s.length && s[pos] in '0'..'9') { while (pos < s.length && s[pos] in '0'..'9') pos++ }
                else fail("Expected a digit in the exponent.")
            }
            // A number must be followed by the end of input, JSON whitespace, ',', ']' or '}';
            // "1x" fails on 'x'.
            if (pos < s.length && " \t\r\n,]}".indexOf(s[pos]) < 0) fail("'${s[pos]}' is invalid within a number.")
            // The token is kept exactly as written, so "1E5" stays "1E5".
            return JNumber(st, pos, s.substring(st, pos))
        }
    }

    // True when the string contains no unpaired surrogate.
    internal fun validUtf16(str: String): Boolean {
        var i = 0
        while (i < str.length) {
            when {
                // A high surrogate passes only when a low surrogate comes right after it, and then
                // both are skipped; a high surrogate at the end of the string fails.
                Character.isHighSurrogate(str[i]) ->
                    if (i + 1 < str.length && Character.isLowSurrogate(str[i + 1])) i += 2 else return false
                Character.isLowSurrogate(str[i]) -> return false
                else -> i++
            }
        }
        return true
    }
}
