/*
 * The HTTP pieces the API shares: response builders (JSON, problem details, empty and text
 * responses), the query-string reader, header and media-type parsing, the query number converter,
 * UTF-8 body decoding, and the percent codings. Responses carry their body as UTF-8 bytes; JSON is
 * written with WebJson. Problem responses follow the problem-details form (type, title, status)
 * with the titles of the standard client error mapping.
 */
package com.brarator.web

import com.brarator.platform.ApiRequest
import com.brarator.platform.ApiResponse
import com.brarator.protocol.utf8String
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Response builders and request parsing helpers shared by the router and the controllers. */
object Http {
    private const val JsonType = "application/json; charset=utf-8"
    private const val ProblemType = "application/problem+json; charset=utf-8"

    /** Status → (type, title) for problem responses; other statuses carry only their status. */
    private val ProblemDefaults = mapOf(
        400 to ("https://tools.ietf.org/html/rfc9110#section-15.5.1" to "Bad Request"),
        401 to ("https://tools.ietf.org/html/rfc9110#section-15.5.2" to "Unauthorized"),
        403 to ("https://tools.ietf.org/html/rfc9110#section-15.5.4" to "Forbidden"),
        404 to ("https://tools.ietf.org/html/rfc9110#section-15.5.5" to "Not Found"),
        405 to ("https://tools.ietf.org/html/rfc9110#section-15.5.6" to "Method Not Allowed"),
        406 to ("https://tools.ietf.org/html/rfc9110#section-15.5.7" to "Not Acceptable"),
        408 to ("https://tools.ietf.org/html/rfc9110#section-15.5.9" to "Request Timeout"),
        409 to ("https://tools.ietf.org/html/rfc9110#section-15.5.10" to "Conflict"),
        412 to ("https://tools.ietf.org/html/rfc9110#section-15.5.13" to "Precondition Failed"),
        415 to ("https://tools.ietf.org/html/rfc9110#section-15.5.16" to "Unsupported Media Type"),
        422 to ("https://tools.ietf.org/html/rfc9110#section-15.5.21" to "Unprocessable Entity"),
        426 to ("https://tools.ietf.org/html/rfc9110#section-15.5.22" to "Upgrade Required"),
        500 to ("https://tools.ietf.org/html/rfc9110#section-15.6.1" to "An error occurred while processing your request."),
    )

    // ---- query string ------------------------------------------------------

    /**
     * A parsed query string ("a=1&b=x+y"). Names and values are percent-decoded with '+' as a
     * space; a name without '=' has the value "". Name lookups ignore case.
     */
    class Query(raw: String) {
        private val pairs: List<Pair<String, String>> =
            raw.removePrefix("?").split('&').filter { it.isNotEmpty() }.map { part ->
                val eq = part.indexOf('=')
                if (eq < 0) percentDecode(part, true) to ""
                else percentDecode(part.substring(0, eq), true) to percentDecode(part.substring(eq + 1), true)
            }

        /** The first value given for [name], or null when the query has none. */
        fun first(name: String): String? = pairs.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
    }

    // ---- responses ---------------------------------------------------------

    /** 400 with the collected binding errors, keyed by field, in the order they were recorded. */
    fun validationProblem(errors: Map<String, List<String>>): ApiResponse = ApiResponse(
        400, mapOf("Content-Type" to ProblemType),
        utf8(WebJson.write(WebJson.Obj(
            "type" to ProblemDefaults.getValue(400).first,
            "title" to "One or more validation errors occurred.",
            "status" to 400,
            "errors" to errors,
        ))),
    )

    /** A problem-details body for [status] alone. */
    fun problem(status: Int): ApiResponse {
        val defaults = ProblemDefaults[status]
        return ApiResponse(
            status, mapOf("Content-Type" to ProblemType),
            utf8(WebJson.write(WebJson.Obj(
                "type" to defaults?.first, "title" to defaults?.second, "status" to status,
            ))),
        )
    }

    /** A status with no body, and the given extra headers. */
    fun empty(status: Int, headers: Map<String, String> = emptyMap()): ApiResponse = ApiResponse(status, headers)

    /** [value] written as JSON with [status]. */
    fun json(status: Int, value: Any?): ApiResponse =
        ApiResponse(status, mapOf("Content-Type" to JsonType), utf8(WebJson.write(value)))

    /** 200 with [value] as JSON; a null value has no content, so it answers 204. */
    fun ok(value: Any?): ApiResponse = if (value == null) noContent() else json(200, value)

    fun noContent(): ApiResponse = empty(204)

    /** 200 with [text] as the body under [type]; UTF-8 is named when the type has no charset. */
    fun content(text: String, type: String): ApiResponse {
        val header = if (parseMediaType(type)?.charset == null) "$type; charset=utf-8" else type
        return ApiResponse(200, mapOf("Content-Type" to header), utf8(text))
    }

    private fun utf8(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    // ---- request headers ---------------------------------------------------

    /** The value of header [name], matched ignoring case, or null. */
    fun header(request: ApiRequest, name: String): String? =
        request.headers[name] ?: request.headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /**
     * A parsed media type. [type] and [subtype] are lower-cased; [params] are keyed by lower-cased
     * name with quoted values unquoted; [charset] is the charset parameter as given.
     */
    class MediaType(val type: String, val subtype: String, val charset: String?, val params: Map<String, String>)

    private fun isTokenChar(c: Char) =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "!#$%&'*+-.^_`|~"

    /** Parses "type/subtype; name=value; name=\"quoted\"", or null when [s] is null or not one. */
    fun parseMediaType(s: String?): MediaType? {
        if (s == null) return null
        var i = 0
        fun skipWs() { while (i < s.length && (s[i] == ' ' || s[i] == '\t')) i++ }
        fun token(): String? {
            val start = i
            while (i < s.length && isTokenChar(s[i])) i++
            return if (i > start) s.substring(start, i) else null
        }
        skipWs()
        val type = token() ?: return null
        skipWs()
        if (i >= s.length || s[i] != '/') return null
        i++
        skipWs()
        val subtype = token() ?: return null
        val params = LinkedHashMap<String, String>()
        while (true) {
            skipWs()
            if (i >= s.length) break
            if (s[i] != ';') return null
            i++
            skipWs()
            // A trailing ';' with nothing after it is allowed.
            if (i >= s.length) break
            val name = token() ?: return null
            skipWs()
            if (i >= s.length || s[i] != '=') return null
            i++
            skipWs()
            val value: String
            if (i < s.length && s[i] == '"') {
                val sb = StringBuilder()
                i++
                while (true) {
                    if (i >= s.length) return null // unterminated quoted string
                    val c = s[i++]
                    if (c == '"') break
                    if (c == '\\') {
                        if (i >= s.length) return null
                        sb.append(s[i++])
                    } else sb.append(c)
                }
                value = sb.toString()
            } else {
                value = token() ?: return null
            }
            params[name.lowercase()] = value
        }
        return MediaType(type.lowercase(), subtype.lowercase(), params["charset"], params)
    }

    // ---- query numbers -----------------------------------------------------

    /**
     * Converts a query value the way a number type converter does: surrounding whitespace is
     * trimmed, "#…", "0x…" and "&h…" are hex (two's complement at [bits] width), anything else is
     * an optionally signed decimal. [bits] is 32 or 64; null when the text is empty, malformed or
     * out of range.
     */
    fun parseLongLikeTypeConverter(raw: String, bits: Int): Long? {
        val text = DotNetText.trim(raw)
        if (text.isEmpty()) return null
        val hex = when {
            text.startsWith("#") -> text.substring(1)
            text.startsWith("0x", ignoreCase = true) || text.startsWith("&h", ignoreCase = true) -> text.substring(2)
            else -> null
        }
        if (hex != null) {
            if (hex.isEmpty() || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
            // More significant digits than the width holds overflow; leading zeros don't count.
            if (hex.trimStart('0').length > bits / 4) return null
            val unsigned = hex.toULong(16).toLong()
            return if (bits == 32) unsigned.toInt().toLong() else unsigned
        }
        val digits = if (text[0] == '+' || text[0] == '-') text.substring(1) else text
        if (digits.isEmpty() || !digits.all { it in '0'..'9' }) return null
        val value = BigInteger(text.removePrefix("+"))
        val low = if (bits == 32) Int.MIN_VALUE.toLong() else Long.MIN_VALUE
        val high = if (bits == 32) Int.MAX_VALUE.toLong() else Long.MAX_VALUE
        if (value < BigInteger.valueOf(low) || value > BigInteger.valueOf(high)) return null
        return value.toLong()
    }

    // ---- body text ---------------------------------------------------------

    private fun dropBom(bytes: ByteArray): Int =
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) 3 else 0

    /**
     * UTF-8 text with a leading byte order mark dropped; each invalid sequence is marked with one
     * U+FFFD instead of failing.
     */
    fun utf8Marked(bytes: ByteArray): String {
        val skip = dropBom(bytes)
        return utf8String(bytes, skip, bytes.size - skip)
    }

    /** UTF-8 text with a leading byte order mark dropped, or null when the bytes are not valid UTF-8. */
    fun utf8OrNull(bytes: ByteArray): String? {
        val skip = dropBom(bytes)
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, skip, bytes.size - skip))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    // ---- percent coding ----------------------------------------------------

    /**
     * An RFC 5987 ext-value, "UTF-8''" and the UTF-8 bytes of [s] with every byte outside
     * attr-char (letters, digits and !#$&+-.^_`|~) written as %XX.
     */
    fun encode5987(s: String): String {
        val sb = StringBuilder("UTF-8''")
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = (b.toInt() and 0xFF).toChar()
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "!#$&+-.^_`|~") sb.append(c)
            else sb.append('%').append(HexUpper[(c.code shr 4) and 0xF]).append(HexUpper[c.code and 0xF])
        }
        return sb.toString()
    }

    private const val HexUpper = "0123456789ABCDEF"

    /**
     * Decodes %XX escapes as UTF-8 (invalid sequences become U+FFFD); a '%' not followed by two
     * hex digits stays as it is. With [plusAsSpace], '+' is a space.
     */
    fun percentDecode(s: String, plusAsSpace: Boolean): String {
        if ('%' !in s && !(plusAsSpace && '+' in s)) return s
        val out = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%' && i + 2 < s.length) {
                val hi = HexUpper.indexOf(s[i + 1].uppercaseChar())
                val lo = HexUpper.indexOf(s[i + 2].uppercaseChar())
                if (hi >= 0 && lo >= 0) {
                    out.write((hi shl 4) or lo)
                    i += 3
                    continue
                }
            }
            if (plusAsSpace && c == '+') {
                out.write(' '.code)
                i++
                continue
            }
            // Any other character goes through as its own UTF-8 bytes (a surrogate pair together).
            val end = if (Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) i + 2 else i + 1
            out.write(s.substring(i, end).toByteArray(Charsets.UTF_8))
            i = end
        }
        return utf8String(out.toByteArray())
    }
}
