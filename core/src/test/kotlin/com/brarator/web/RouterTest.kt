/*
 * Checks Router.match on a small route table: literal segments beat {id} placeholders, and
 * matching ignores case and a trailing slash. Failures split into 405 with an Allow list, NotFound
 * and Fallback.
 */
package com.brarator.web

import com.brarator.platform.ApiResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class RouterTest {
    /**
     * The {id} GET route is registered before the literal one, so the preference below does not
     * come from order.
     */
    private val router = Router().apply {
        get("api/channels/{id}") { ApiResponse(200) }
        get("api/channels/group") { ApiResponse(200) }
        put("api/channels/{id}") { ApiResponse(200) }
        post("api/channels/{id}/posts") { ApiResponse(200) }
    }

    /** The matched route's template, with the values it bound. */
    private fun found(method: String, path: String): Pair<String, Map<String, String>> =
        (router.match(method, path) as Router.Match.Found).let { "${it.endpoint.method} " + it.endpoint.segments.joinToString("/") to it.values }

    @Test fun literalBeatsWildcardAndMatchesIgnoringCase() {
        assertEquals("GET api/channels/group" to emptyMap<String, String>(), found("GET", "/api/channels/group"))
        assertEquals("GET api/channels/group" to emptyMap<String, String>(), found("GET", "/API/Channels/GROUP/"))
        // The bound value keeps the request's own casing.
        assertEquals("GET api/channels/{id}" to mapOf("id" to "Abc"), found("GET", "/api/channels/Abc"))
        // PUT has only the placeholder route, so "group" binds as id.
        assertEquals("PUT api/channels/{id}" to mapOf("id" to "group"), found("PUT", "/api/channels/group"))
        assertEquals("POST api/channels/{id}/posts" to mapOf("id" to "x"), found("POST", "/api/channels/x/posts"))
    }

    @Test fun otherMethodsGet405WithAllowAndUnmatchedGetsAreNotFoundOrFallback() {
        // HEAD appears next to GET in the Allow list.
        assertEquals("GET, HEAD, PUT", (router.match("DELETE", "/api/channels/x") as Router.Match.MethodNotAllowed).allow)
        // A POST to a path with no route at all still gets 405, allowing GET and HEAD.
        assertEquals("GET, HEAD", (router.match("POST", "/api/nothing") as Router.Match.MethodNotAllowed).allow)
        // Unmatched GETs split: /api/app.js is expected as NotFound, /api/channels as Fallback.
        assertSame(Router.Match.NotFound, router.match("GET", "/api/app.js"))
        assertSame(Router.Match.Fallback, router.match("GET", "/api/channels"))
        // An empty segment binds no parameter.
        assertSame(Router.Match.Fallback, router.match("GET", "/api/channels//"))
    }
}
