/*
 * Carries status, headers and either buffered bytes or a stream to the response writer.
 */
package com.brarator.platform

import java.io.InputStream

/**
 * A response to write back. Either a fully buffered [body] or a [stream] of
 * [contentLength] bytes. [headers] are extra response headers.
 */
class ApiResponse(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray = ByteArray(0),
    val stream: InputStream? = null,
    val contentLength: Long = -1L,
) {
    /**
     * status(code) gives an empty body, no stream and a contentLength of -1.
     */
    companion object {
        /** A body-less response. */
        fun status(code: Int): ApiResponse = ApiResponse(code)
    }
}
