/*
 * Carries one request to an ApiHandler: method, decoded path, raw query, lower-case headers and the
 * buffered body.
 */
package com.brarator.platform

/**
 * A request for an [ApiHandler]. [query] is the raw query string without `?`; [headers] are keyed
 * by lower-case name.
 */
class ApiRequest(
    val method: String,
    val path: String,
    val query: String,
    val headers: Map<String, String>,
    val body: ByteArray,
)
