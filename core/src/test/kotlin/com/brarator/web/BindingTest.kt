/*
 * Drives Call's binding helpers on hand-built requests and pins the exact problem text each
 * failure leaves. Bad bodies, queries and forms are recorded on the Call while the binder returns
 * a fallback, and only ensureValid turns them into a 400. Media-type refusals throw 415 at once,
 * which status catches.
 */
package com.brarator.web

import com.brarator.platform.ApiRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Body, query and multipart binding: what a bad request records, and the limits that refuse at once. */
class BindingTest {
    /**
     * A null type leaves out the Content-Type header entirely.
     */
    private fun call(body: String, type: String? = "application/json", query: String = "") =
        Call(ApiRequest("POST", "/api/x", query, type?.let { mapOf("Content-Type" to it) } ?: emptyMap(), body.toByteArray()), emptyMap())

    /** The validation problem ensureValid answers with, as text; null when the call is valid. */
    private fun problem(call: Call): String? =
        try { call.ensureValid(); null } catch (e: ResponseException) { e.response.status.toString() + " " + String(e.response.body) }

    /**
     * Zero means no ResponseException was thrown.
     */
    private fun status(block: () -> Unit): Int = try { block(); 0 } catch (e: ResponseException) { e.response.status }

    /**
     * The expected messages quote back "request" and "T".
     */
    private fun <T> Call.read(nullable: Boolean = false, get: (Binder.Obj) -> T) = body("request", "T", nullable, get)

    @Test fun bodyErrorsNameTheParameterThePathAndThePosition() {
        val wrongType = call("""{"n":"x"}""")
        // A wrong JSON type gives null plus two errors: the parameter marked required, and "$.n",
        // where 8 is the offset just past the closing quote of "x".
        assertNull(wrongType.read { it.int("n") })
        assertEquals(
            """400 {"type":"https://tools.ietf.org/html/rfc9110#section-15.5.1","title":"One or more validation errors occurred.","status":400,""" +
                """"errors":{"request":["The request field is required."],"$.n":["The JSON value could not be converted to T. Path: $.n | LineNumber: 0 | BytePositionInLine: 8."]}}""",
            problem(wrongType),
        )
        val broken = call("{\n \"n\":")
        broken.read { it.int("n") }
        // LineNumber is zero-based; on the second line the space, quote, n, quote and colon take
        // offsets 0 to 4, so the data ends at 5.
        assertEquals(true, problem(broken)!!.contains(""""$":["Expected a value but reached the end of data. Path: $ | LineNumber: 1 | BytePositionInLine: 5."]"""))
        val empty = call("")
        // Nullable makes an empty body a quiet null; the non-nullable read below records an error
        // under the empty key.
        assertNull(empty.read(nullable = true) { it.int("n") })
        assertNull(problem(empty))
        empty.read { it.int("n") }
        assertEquals(true, problem(empty)!!.contains(""""":["A non-empty request body is required."]"""))
        assertEquals(7, call("""{"N":3,"n":7}""").read { it.int("n") })
    }

    @Test fun onlyJsonMediaTypesAreAdmitted() {
        assertEquals(415, status { call("{}", "text/plain").read { it } })
        assertEquals(415, status { call("{}", "application/json; charset=iso-8859-1").read { it } })
        assertEquals(415, status { call("{}", null).read { it } })
        assertEquals(0, status { call("{}", "application/problem+json; charset=UTF-8").read { it } })
    }

    @Test fun queryNumbersConvertOrRecordTheRawValue() {
        // a and b parse and record nothing; c is not a number and d overflows Int, so each returns
        // its default and records its raw text.
        val q = call("", query = "a=0x10&b=+7&c=abc&d=99999999999")
        assertEquals(16L, q.queryLong("a"))
        assertEquals(7, q.queryInt("b", 0))
        assertEquals(5, q.queryInt("c", 5))
        assertEquals(1, q.queryInt("d", 1))
        assertEquals(""""c":["The value 'abc' is not valid."],"d":["The value '99999999999' is not valid."]""",
            problem(q)!!.substringAfter("\"errors\":{").removeSuffix("}}"))
    }

    private fun form(vararg parts: String) = parts.joinToString("") { "--B\r\n$it\r\n" } + "--B--\r\n"

    @Test fun multipartFindsTheFilePartWithinItsLimits() {
        // The first part has the name but no filename, so it is a plain field; the part named
        // "File" with a percent-encoded filename* is the one returned.
        val body = form("Content-Disposition: form-data; name=\"file\"\r\n\r\nplain field",
            "Content-Disposition: form-data; name=\"File\"; filename*=UTF-8''%C3%A9.png\r\nContent-Type: image/png\r\n\r\nDATA")
        val file = call(body, "multipart/form-data; boundary=B").formFile("file", 1000)!!
        assertEquals("é.png" to "image/png", file.fileName to file.contentType)
        assertArrayEquals("DATA".toByteArray(), file.data)

        fun errors(body: String, type: String?, limit: Long = 1000): String =
            call(body, type).let { it.formFile("file", limit); problem(it)!!.substringAfter("\"errors\":") }
        assertEquals("""{"":["Failed to read the request form. Request body too large. The max request body size is 10 bytes."]}}""",
            errors(body, "multipart/form-data; boundary=B", 10))
        assertEquals("""{"":["Failed to read the request form. Missing content-type boundary."]}}""", errors(body, "multipart/form-data"))
        // Dropping 8 bytes cuts the closing "--B--\r\n" and the CRLF before it.
        assertEquals(true, errors(body.dropLast(8), "multipart/form-data; boundary=B").startsWith("""{"":["Failed to read the request form. Unexpected end of Stream"""))
        assertEquals("""{"file":["The file field is required."]}}""", errors(form("Content-Disposition: form-data; name=\"file\"\r\n\r\nx"), "multipart/form-data; boundary=B"))
        // Without a content type the missing file is recorded rather than refused with 415.
        assertEquals("""{"file":["The file field is required."]}}""", errors(body, null))
        assertEquals(415, status { call(body, "application/json").formFile("file", 1000) })
    }
}
