/*
 * Parses a multipart/form-data body held fully in memory. It finds the first `--boundary`
 * delimiter and then loops once per part: it skips to the end of the delimiter line, reads the
 * header block up to the blank line, and takes the data up to the CRLF before the next delimiter.
 * The loop stops when a delimiter is directly followed by `--`. A truncated or malformed body
 * throws FormatException, and so does a part without a content-disposition header.
 */
package com.brarator.web

/** Pure multipart/form-data parser. Returns every part of the body in order. */
object Multipart {
    class FormatException(message: String) : Exception(message)

    class FilePart(
        val name: String,
        val fileName: String?,
        val contentType: String,
        val data: ByteArray,
    )

    @Throws(FormatException::class)
    fun parse(body: ByteArray, boundary: String): List<FilePart> {
        /**
         * ISO-8859-1 turns each boundary char below U+0100 into exactly one byte, so the pattern
         * can be matched against the raw body bytes.
         */
        val delimiter = ("--$boundary").toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<FilePart>()
        /**
         * Any preamble before the first delimiter is skipped; a body with no delimiter at all
         * throws.
         */
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) throw FormatException("Unexpected end of Stream, the content may have already been read by another component. ")
        pos += delimiter.size

        while (true) {
            // If the body ends right after a delimiter with no `--`, this check does not break,
            // and the CRLF search below throws.
            if (pos + 2 <= body.size && body[pos].toInt() == '-'.code && body[pos + 1].toInt() == '-'.code) break

            // Skip CRLF after boundary.
            val lineEnd = indexOf(body, byteArrayOf(13, 10), pos)
            if (lineEnd < 0) throw FormatException("Unexpected end of Stream, the content may have already been read by another component. ")
            pos = lineEnd + 2

            // Headers until CRLFCRLF.
            val headers = mutableMapOf<String, String>()
            // A blank line right after the delimiter means the part has no headers, so the
            // content-disposition check later throws.
            if (pos + 2 <= body.size && body[pos].toInt() == '\r'.code && body[pos + 1].toInt() == '\n'.code) {
                pos += 2
            } else {
                val headerEnd = indexOf(body, byteArrayOf(13, 10, 13, 10), pos)
                if (headerEnd < 0) throw FormatException("Unexpected end of Stream, the content may have already been read by another component. ")
                val headerText = String(body, pos, headerEnd - pos, Charsets.UTF_8)
                // Keys are lowercased, so lookups ignore case; a repeated header keeps only its
                // last value.
                for (line in headerText.split("\r\n")) {
                    if (line.isEmpty()) continue
                    val colon = line.indexOf(':')
                    if (colon <= 0) throw FormatException("Invalid header line: $line")
                    val key = line.substring(0, colon).trim().lowercase()
                    headers[key] = line.substring(colon + 1).trim()
                }
                pos = headerEnd + 4
            }

            // The CRLF before the next delimiter is not part of the data; for example,
            // `abc\r\n--B` yields the data `abc`.
            val next = indexOf(body, byteArrayOf(13, 10) + delimiter, pos)
            if (next < 0) throw FormatException("Unexpected end of Stream, the content may have already been read by another component. ")
            val data = body.copyOfRange(pos, next)
            // This leaves pos right after the next delimiter, where the loop head checks again for
            // the closing `--`.
            pos = next + 2 + delimiter.size // skip CRLF + boundary

            val disposition = headers["content-disposition"] ?: throw FormatException("Form section has no content disposition.")
            val params = dispositionParams(disposition)
            val name = params["name"].orEmpty()
            // `filename*` wins when it decodes; a non-UTF-8 or malformed value falls back to plain
            // `filename`. A missing name becomes an empty string.
            val fileName = params["filename*"]?.let { decodeExtValue(it) } ?: params["filename"]
            val contentType = headers["content-type"].orEmpty()
            parts += FilePart(name, fileName, contentType, data)
        }
        return parts
    }

    /** Parameter parse after the first ';': key=token / key="quoted". */
    private fun dispositionParams(value: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        var i = value.indexOf(';')
        if (i < 0) return out
        i++
        while (i < value.length) {
            while (i < value.length && (value[i] == ' ' || value[i] == '\t' || value[i] == ';')) i++
            val eq = value.indexOf('=', i)
            if (eq < 0) break
            val key = value.substring(i, eq).trim().lowercase()
            i = eq + 1
            // skip OWS
            while (i < value.length && (value[i] == ' ' || value[i] == '\t')) i++
            val v: String
            if (i < value.length && value[i] == '"') {
                // quoted-string: taken up to the next quote, without escape handling
                val close = value.indexOf('"', i + 1)
                val end = if (close < 0) value.length else close
                v = value.substring(i + 1, end)
                i = if (close < 0) value.length else close + 1
            } else {
                val semi = value.indexOf(';', i)
                val end = if (semi < 0) value.length else semi
                v = value.substring(i, end).trim()
                i = end
            }
            out[key] = v
        }
        return out
    }

    /**
     * Returns null unless there are two apostrophes and the charset is utf-8 (any case). The
     * language tag is ignored, and the remainder goes to Http.percentDecode.
     */
    private fun decodeExtValue(value: String): String? {
        // RFC 5987: charset'lang'pct-encoded
        val first = value.indexOf('\'')
        val second = if (first < 0) -1 else value.indexOf('\'', first + 1)
        if (second < 0) return null
        val charset = value.substring(0, first)
        val encoded = value.substring(second + 1)
        if (!charset.equals("utf-8", ignoreCase = true)) return null
        return Http.percentDecode(encoded, false)
    }

    /**
     * Naive byte search that returns the first match at or after from, or -1. An empty pattern
     * matches at from itself.
     */
    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        if (pattern.isEmpty()) return from
        var i = from
        val last = data.size - pattern.size
        while (i <= last) {
            var j = 0
            while (j < pattern.size && data[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return -1
    }
}
