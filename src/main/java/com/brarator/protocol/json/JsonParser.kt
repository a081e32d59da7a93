/*
 * Turns a JSON string into a tree of JsonObject, JsonArray and JsonValue nodes, with Kotlin null
 * standing for a JSON null. The whole text is checked for unpaired surrogates first. A single
 * cursor, pos, then moves forward through the text by recursive descent: parseValue dispatches on
 * the first character to the object, array, string, number or literal readers. Each reader leaves
 * pos just past what it consumed. Syntax errors throw JsonException tagged with the cursor
 * position, while a bad surrogate escape inside a string is only recorded and travels with the
 * node.
 */
package com.brarator.protocol.json

/** Strict RFC-8259 JSON parser with System.Text.Json-shaped error messages. */
internal class JsonParser(private val s: String) {
    /**
     * Index of the next unread character; every reader advances it, and fail reports its value in
     * the message.
     */
    private var pos = 0
    /**
     * Current count of open objects and arrays, raised by enter and lowered when the matching
     * closing bracket is consumed.
     */
    private var depth = 0

    private fun fail(message: String): Nothing = throw JsonException("$message (position $pos)")

    /**
     * Returns null when the whole document is the literal null. Text after the value fails, so "1
     * 2" is rejected at position 2 with "'2' is invalid after a single JSON value".
     */
    fun parseDocument(): JsonNode? {
        // reject text with unpaired surrogates, which cannot be transcoded to UTF-8
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isHighSurrogate() -> {
                    // A valid high/low pair is skipped as two chars; a high surrogate as the final
                    // char or before a non-low char throws IllegalArgumentException, not
                    // JsonException.
                    if (i + 1 < s.length && s[i + 1].isLowSurrogate()) i += 2
                    else throw IllegalArgumentException("Cannot transcode invalid UTF-16 string to UTF-8 JSON text.")
                }
                c.isLowSurrogate() ->
                    throw IllegalArgumentException("Cannot transcode invalid UTF-16 string to UTF-8 JSON text.")
                else -> i++
            }
        }
        skipWs()
        // Empty input and whitespace-only input both end up here.
        if (pos >= s.length) fail("The input does not contain any JSON tokens.")
        val value = parseValue()
        skipWs()
        if (pos < s.length)
            fail("'${s[pos]}' is invalid after a single JSON value. Expected end of data.")
        return value
    }

    private fun skipWs() {
        // Only the four RFC whitespace characters are skipped; other Unicode spaces reach the
        // value readers and fail there.
        while (pos < s.length && (s[pos] == ' ' || s[pos] == '\t' || s[pos] == '\r' || s[pos] == '\n')) pos++
    }

    private fun parseValue(): JsonNode? {
        if (pos >= s.length) fail("Expected a value.")
        return when (val c = s[pos]) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> { val (v, u) = parseString(); JsonValue.parsedString(v, u) }
            't' -> { literal("true"); JsonValue.parsedBool(true) }
            'f' -> { literal("false"); JsonValue.parsedBool(false) }
            'n' -> { literal("null"); null }
            else -> if (c == '-' || c in '0'..'9') parseNumber() else fail("'$c' is an invalid start of a value.")
        }
    }

    private fun literal(word: String) {
        // A prefix such as "tru" fails here, while "truex" passes this check and is rejected by
        // checkDelimiter.
        if (!s.startsWith(word, pos)) fail("'$word' is an invalid JSON literal.")
        pos += word.length
        checkDelimiter()
    }

    /**
     * Ensures a number or literal is followed by whitespace, ',', '}', ']' or end of text, so
     * "12a" or "nullx" fail instead of being split into two tokens.
     */
    private fun checkDelimiter() {
        if (pos >= s.length) return
        when (val c = s[pos]) {
            ' ', '\t', '\r', '\n', ',', '}', ']' -> Unit
            else -> fail("'$c' is an invalid end of a number or literal. Expected a delimiter.")
        }
    }

    /**
     * Must be paired with a depth-- on every successful return; 64 nested brackets parse, and the
     * 65th fails.
     */
    private fun enter() {
        depth++
        if (depth > 64) fail("The maximum configured depth of 64 has been exceeded.")
    }

    private fun parseObject(): JsonObject {
        enter(); pos++
        val members = ArrayList<JsonObject.RawMember>()
        skipWs()
        // Empty object: depth is restored here because this path returns before the loop.
        if (pos < s.length && s[pos] == '}') { pos++; depth--; return JsonObject(members, true) }
        while (true) {
            skipWs()
            // Property names must be strings; unquoted or single-quoted names fail here.
            if (pos >= s.length || s[pos] != '"') fail("Expected a property name.")
            val (name, nameUnpaired) = parseString()
            skipWs()
            if (pos >= s.length || s[pos] != ':') fail("Expected ':' after a property name.")
            pos++
            skipWs()
            val value = parseValue()
            // Members are kept in source order and duplicate names are not merged; the name's
            // deferred surrogate error travels with the member.
            members.add(JsonObject.RawMember(name, nameUnpaired, value))
            skipWs()
            if (pos >= s.length) fail("Expected ',' or '}'.")
            when (s[pos]) {
                ',' -> { pos++; skipWs()
                    // Whitespace is skipped before this look-ahead, so "{"a":1 , }" is also
                    // rejected as a trailing comma.
                    if (pos < s.length && s[pos] == '}') fail("The JSON object contains a trailing comma at the end which is not supported in this mode.") }
                '}' -> { pos++; depth--; return JsonObject(members, true) }
                else -> fail("'${s[pos]}' is invalid after a property value. Expected either ',' or '}'.")
            }
        }
    }

    private fun parseArray(): JsonArray {
        enter(); pos++
        val list = JsonArray()
        skipWs()
        // Empty array: depth is restored here because this path returns before the loop.
        if (pos < s.length && s[pos] == ']') { pos++; depth--; return list }
        while (true) {
            skipWs()
            // A JSON null comes back as Kotlin null and is stored as a null element.
            list.add(parseValue())
            skipWs()
            if (pos >= s.length) fail("Expected ',' or ']'.")
            when (s[pos]) {
                ',' -> { pos++; skipWs()
                    if (pos < s.length && s[pos] == ']') fail("The JSON array contains a trailing comma at the end which is not supported in this mode.") }
                ']' -> { pos++; depth--; return list }
                else -> fail("'${s[pos]}' is invalid after a value. Expected either ',' or ']'.")
            }
        }
    }

    /**
     * Validates the RFC number grammar without converting it; for example "-0.5e+3" consumes '-',
     * '0', ".5" and "e+3", and the raw text is kept.
     */
    private fun parseNumber(): JsonValue {
        val start = pos
        // A lone "-" reaches the end check below and fails as a missing digit.
        if (s[pos] == '-') pos++
        if (pos >= s.length) fail("Expected a digit ('0'-'9').")
        // "0" may not be followed by more digits, so "01" fails, while "0.5" and "0e1" continue.
        if (s[pos] == '0') {
            pos++
            if (pos < s.length && s[pos] in '0'..'9') fail("Invalid leading zero before '${s[pos]}'.")
        } else if (s[pos] in '1'..'9') {
            while (pos < s.length && s[pos] in '0'..'9') pos++
        } else fail("'${s[pos]}' is invalid within a number. Expected a digit ('0'-'9').")
        // A fraction needs at least one digit, so "1." fails.
        if (pos < s.length && s[pos] == '.') {
            pos++
            if (pos >= s.length || s[pos] !in '0'..'9') fail("Expected a digit ('0'-'9') after a decimal point.")
            while (pos < s.length && s[pos] in '0'..'9') pos++
        }
        // The exponent sign is optional, but at least one digit is required, so "1e" and "1e+"
        // fail.
        if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
            pos++
            if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
            if (pos >= s.length || s[pos] !in '0'..'9') fail("Expected a digit ('0'-'9') in the exponent.")
            while (pos < s.length && s[pos] in '0'..'9') pos++
        }
        checkDelimiter()
        // Conversion is deferred to JsonValue, which reads this exact text on demand.
        return JsonValue.parsedNumber(s.substring(start, pos))
    }

    // Returns the decoded text, or null plus a deferred error message when the
    // \u escapes form an invalid surrogate sequence.
    private fun parseString(): Pair<String?, String?> {
        // Skips the opening quote; the caller has already checked that it is there.
        pos++
        val sb = StringBuilder()
        // Holds the first deferred surrogate error only; later ones never overwrite it.
        var unpaired: String? = null
        var pendingHigh = -1
        while (true) {
            if (pos >= s.length) fail("Expected end of string, but instead reached end of data.")
            val c = s[pos]
            if (c == '"') { pos++; break }
            // Raw control characters must be escaped; a literal tab, for example, fails with
            // '0x09'.
            if (c.code < 0x20) fail("'0x${c.code.toString(16).uppercase().padStart(2, '0')}' is invalid within a JSON string. The string should be correctly escaped.")
            if (c != '\\') {
                // Raw characters, including surrogate pairs already validated by the pre-scan, are
                // appended as-is; one arriving after a pending high surrogate records the
                // missing-low error.
                if (pendingHigh >= 0 && unpaired == null) unpaired = "Cannot read incomplete UTF-16 JSON text as string with missing low surrogate."
                pendingHigh = -1
                sb.append(c); pos++; continue
            }
            pos++
            if (pos >= s.length) fail("Expected end of string, but instead reached end of data.")
            if (s[pos] != 'u' && pendingHigh >= 0 && unpaired == null) unpaired = "Cannot read incomplete UTF-16 JSON text as string with missing low surrogate."
            when (val e = s[pos]) {
                '"' -> { pendingHigh = -1; sb.append('"'); pos++ }
                '\\' -> { pendingHigh = -1; sb.append('\\'); pos++ }
                '/' -> { pendingHigh = -1; sb.append('/'); pos++ }
                'b' -> { pendingHigh = -1; sb.append('\b'); pos++ }
                'f' -> { pendingHigh = -1; sb.append('\u000C'); pos++ }
                'n' -> { pendingHigh = -1; sb.append('\n'); pos++ }
                'r' -> { pendingHigh = -1; sb.append('\r'); pos++ }
                't' -> { pendingHigh = -1; sb.append('\t'); pos++ }
                'u' -> {
                    // Requires four hex digits plus at least one more character, since a closing
                    // quote must still follow.
                    if (pos + 4 >= s.length) fail("Expected end of string, but instead reached end of data.")
                    var code = 0
                    for (k in 1..4) {
                        val h = s[pos + k]
                        val d = when (h) {
                            in '0'..'9' -> h - '0'
                            in 'a'..'f' -> h - 'a' + 10
                            in 'A'..'F' -> h - 'A' + 10
                            else -> fail("'$h' is not a hex digit following '\\u' within a JSON string. The string should be correctly escaped.")
                        }
                        code = (code shl 4) or d
                    }
                    // Moves past the 'u' and its four hex digits.
                    pos += 5
                    if (pendingHigh >= 0) {
                        if (code in 0xDC00..0xDFFF) sb.append(pendingHigh.toChar()).append(code.toChar())
                        else if (unpaired == null) unpaired = "Cannot read invalid UTF-16 JSON text as string. Invalid surrogate value: '0x${code.toString(16).uppercase()}'."
                        pendingHigh = -1
                    } else when (code) {
                        in 0xD800..0xDBFF -> pendingHigh = code
                        in 0xDC00..0xDFFF -> { if (unpaired == null) unpaired = "Cannot read invalid UTF-16 JSON text as string. Invalid surrogate value: '0x${code.toString(16).uppercase()}'." }
                        else -> sb.append(code.toChar())
                    }
                }
                else -> fail("'$e' is an invalid escapable character within a JSON string. The string should be correctly escaped.")
            }
        }
        // A high surrogate escape right before the closing quote is also incomplete.
        if (pendingHigh >= 0 && unpaired == null)
            unpaired = "Cannot read incomplete UTF-16 JSON text as string with missing low surrogate."
        // Parsing continues past a bad string, so its error only surfaces when the value is read
        // or written; the decoded text is then dropped.
        return if (unpaired != null) Pair(null, unpaired) else Pair(sb.toString(), null)
    }
}
