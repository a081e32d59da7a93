/*
 * A single-method functional interface, so a lambda can serve as a handler.
 */
package com.brarator.platform

/**
 * Per-request handler. Return the response for the request.
 */
fun interface ApiHandler {
    fun handle(request: ApiRequest): ApiResponse
}
