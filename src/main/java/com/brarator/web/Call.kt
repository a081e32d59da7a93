/*
 * Binds one API request's route values, query parameters, JSON body and multipart file upload into
 * typed values, recording validation failures per key instead of throwing. Binders are called one
 * after another, and each adds messages to the shared error map. ensureValid() then turns
 * everything collected into a single validation problem response. Only media-type and size
 * violations escape at once as ResponseException, with a 415 or 413.
 */
package com.brarator.web

import com.brarator.platform.ApiRequest

/** Per-request binding state: the raw request, the matched route values,
 *  the lazily parsed query, and the validation errors accumulated by the
 *  binders until ensureValid() is called. */
class Call(
    val request: ApiRequest,
    private val routeValues: Map<String, String>,
) {
    /**
     * Parsed only when a query binder first reads it, then reused by every later query lookup.
     */
    val query by lazy { Http.Query(request.query) }
    /**
     * Insertion order keeps keys in the order they first failed, and a key that fails several
     * times keeps all its messages in sequence.
     */
    private val errors = LinkedHashMap<String, MutableList<String>>()

    /** Route binding: a matched route value, or '' when the param is absent. */
    fun route(name: String): String = routeValues[name] ?: ""

    fun addError(key: String, message: String) {
        errors.getOrPut(key) { mutableListOf() }.add(message)
    }

    /**
     * Meant to run after all binders, so the client sees every recorded error in one response
     * rather than only the first.
     */
    fun ensureValid() {
        if (errors.isNotEmpty()) throw ResponseException(Http.validationProblem(errors))
    }

    // ---- query binding ----------------------------------------------------

    fun queryLong(name: String, fallback: Long = 0, bits: Int = 64): Long {
        // An absent parameter is not an error and simply yields the fallback; only a present value
        // that fails to parse is recorded.
        val raw = query.first(name) ?: return fallback
        val v = Http.parseLongLikeTypeConverter(raw, bits)
        if (v == null) {
            // Error messages quote the raw query value.
            addError(name, if (raw.isEmpty()) "The value '' is invalid."
            else "The value '$raw' is not valid.")
            return fallback
        }
        return v
    }

    /**
     * Delegates at 32-bit width and narrows back; for example, ?n=abc with fallback 5 records "The
     * value 'abc' is not valid." for n and returns 5.
     */
    fun queryInt(name: String, fallback: Int): Int = queryLong(name, fallback.toLong(), 32).toInt()

    /** Required string query value; a missing or empty value records an error and yields ''. */
    fun queryRequiredString(name: String): String {
        val raw = query.first(name)
        // Both an absent parameter and an empty one such as ?name= count as missing.
        if (raw.isNullOrEmpty()) {
            addError(name, "The $name field is required.")
            return ""
        }
        return raw
    }

    // ---- JSON body binding ------------------------------------------------

    /** Reads and parses the JSON request body and hands the top-level object
     *  to `read`. Unsupported media types throw a 415 and oversized bodies a
     *  413; every other failure records errors and returns null. `read`
     *  throws ConvertException when a value cannot be converted. */
    fun <T> body(param: String, typeName: String, nullable: Boolean, read: (Binder.Obj) -> T?): T? {
        val bytes = request.body
        // An empty nullable body returns before any Content-Type check, so it needs no header at
        // all.
        if (nullable && bytes.isEmpty()) return null // missing + nullable body: skip, stays null
        // Content-type admission: JSON media types only, with a utf-8/utf-16
        // charset or no charset.
        val ct = Http.parseMediaType(Http.header(request, "content-type"))
        // Accepts application/json, text/json and suffixed types such as application/problem+json;
        // a missing or unparsable header also gets 415.
        if (ct == null || !(
                (ct.type == "application" && ct.subtype == "json") ||
                    (ct.type == "text" && ct.subtype == "json") ||
                    (ct.type == "application" && ct.subtype.endsWith("+json")))
        ) throw ResponseException(Http.problem(415))
        val charset = ct.charset?.lowercase()
        val utf16 = charset == "utf-16" || charset == "unicode"
        // The charset is lowercased first, so "UTF-8" passes, while for example charset=iso-8859-1
        // is rejected with 415.
        if (charset != null && charset != "utf-8" && !utf16) throw ResponseException(Http.problem(415))

        // Request-size limit; the 413 asks the client to close the connection.
        if (bytes.size > 26_000_000)
            // Runs after the media-type checks, so a body that is both oversized and of the wrong
            // type gets 415, not 413; for example, 26,000,001 bytes gives 413.
            throw ResponseException(Http.empty(413, mapOf("Connection" to "close")))

        // Only non-nullable bindings reach here with an empty body, since nullable ones returned
        // earlier.
        if (bytes.isEmpty()) {
            addError("", "A non-empty request body is required.")
            addError(param, "The $param field is required.")
            return null
        }

        // The decoded body text; error positions are computed against it.
        // UTF-16 bodies are read little-endian with a leading BOM dropped.
        val text = if (utf16) String(bytes, Charsets.UTF_16LE).removePrefix("\uFEFF")
        else Http.utf8Marked(bytes)

        val root = try {
            WebJson.parse(text)
        } catch (e: WebJson.ParseException) {
            // Syntax error: reported against the root path with its position.
            addError("$", e.message + " Path: $ | " + Binder.position(text, e.position) + ".")
            // Paired with the "$" entry so the parameter itself is also reported as missing.
            addError(param, "The $param field is required.")
            return null
        }

        // The JSON literal `null` is only accepted for a nullable body.
        if (root is WebJson.JNull) {
            if (nullable) return null
            addError("", "A non-empty request body is required.")
            addError(param, "The $param field is required.")
            return null
        }

        return try {
            // Arrays, strings, numbers and booleans at the top level are rejected before `read`
            // runs.
            if (root !is WebJson.JObject) {
                // Top-level non-object: reported at the end of the value's token.
                addError(
                    "$",
                    "The JSON value could not be converted to $typeName. Path: $ | " +
                        Binder.position(text, Binder.tokenEnd(root)) + ".",
                )
                addError(param, "The $param field is required.")
                return null
            }
            // `read` walks the object starting at path "$", and any ConvertException it throws
            // carries the failing path and text offset used below.
            read(Binder.Obj(root, "$", typeName))
        } catch (e: Binder.ConvertException) {
            // Recorded before the path entry, so the parameter key comes first in the error map.
            addError(param, "The $param field is required.")
            addError(
                e.path,
                "The JSON value could not be converted to $typeName. Path: ${e.path} | " +
                    Binder.position(text, e.position) + ".",
            )
            null
        }
    }

    /** The raw JSON body: same media-type and size checks as a model body,
     *  but the result is the source text of the parsed top-level value.
     *  Failures record errors and return null. */
    fun bodyRawJson(param: String): String? {
        // Has no nullable shortcut, so an empty body here is always an error.
        val bytes = request.body
        val ct = Http.parseMediaType(Http.header(request, "content-type"))
        if (ct == null || !(
                (ct.type == "application" && ct.subtype == "json") ||
                    (ct.type == "text" && ct.subtype == "json") ||
                    (ct.type == "application" && ct.subtype.endsWith("+json")))
        ) throw ResponseException(Http.problem(415))
        val charset = ct.charset?.lowercase()
        val utf16 = charset == "utf-16" || charset == "unicode"
        if (charset != null && charset != "utf-8" && !utf16) throw ResponseException(Http.problem(415))
        if (bytes.size > 26_000_000)
            throw ResponseException(Http.empty(413, mapOf("Connection" to "close")))
        if (bytes.isEmpty()) {
            addError("", "A non-empty request body is required.")
            return null
        }
        // The decoded body text; invalid UTF-8 is rejected here.
        val text = if (utf16) String(bytes, Charsets.UTF_16LE).removePrefix("\uFEFF")
        else Http.utf8OrNull(bytes)
        if (text == null) {
            addError("$", "The input is not valid UTF-8. Path: \$ | LineNumber: 0 | BytePositionInLine: 0.")
            addError(param, "The $param field is required.")
            return null
        }

        return try {
            val root = WebJson.parse(text)
            // Slices the original text by the parsed root's start and end offsets rather than
            // re-serializing the parsed value.
            text.substring(root.start, root.end)
        } catch (e: WebJson.ParseException) {
            addError("$", e.message + " Path: $ | " + Binder.position(text, e.position) + ".")
            addError(param, "The $param field is required.")
            null
        }
    }

    // ---- multipart form binding -------------------------------------------

    /** Binds a single uploaded file from a multipart/form-data body. A
     *  non-multipart Content-Type throws a 415; a missing Content-Type,
     *  oversized body, missing boundary, malformed form or missing file part
     *  records an error and returns null. */
    fun formFile(name: String, sizeLimit: Long): Multipart.FilePart? {
        val ctHeader = Http.header(request, "content-type")
        val ct = Http.parseMediaType(ctHeader)
        // Absent Content-Type: the file is simply missing.
        if (ctHeader.isNullOrEmpty()) {
            addError(name, "The $name field is required.")
            return null
        }
        if (ct == null || ct.type != "multipart" || ct.subtype != "form-data")
            // Unlike the JSON binders, this 415 carries no problem body.
            throw ResponseException(Http.empty(415))
        // Compared before any parsing; with sizeLimit 1000, a 1001-byte body records the error and
        // returns null.
        if (request.body.size > sizeLimit) {
            addError("", "Failed to read the request form. Request body too large. The max request body size is $sizeLimit bytes.")
            return null
        }
        val boundary = ct.params["boundary"]
        // Without a boundary the parts cannot be split, so parsing is not attempted.
        if (boundary.isNullOrEmpty()) {
            addError("", "Failed to read the request form. Missing content-type boundary.")
            return null
        }
        val parts = try {
            Multipart.parse(request.body, boundary)
        } catch (e: Multipart.FormatException) {
            addError("", "Failed to read the request form. ${e.message}")
            return null
        }
        // Takes the first part that has a file name and whose name matches ignoring case; plain
        // form fields with the same name are skipped.
        val part = parts.firstOrNull { it.fileName != null && it.name.equals(name, ignoreCase = true) }
        if (part == null) addError(name, "The $name field is required.")
        return part
    }
}
