package com.brarator.web

import com.brarator.platform.ApiResponse

/**
 * Routes `{param}` path templates to a [Call] handler. Precedence on a
 * match: an exact literal segment beats a `{param}` segment (`/room/status`
 * wins over `/room/{code}`); literal segments match case-insensitively.
 */
class Router {

    class Endpoint(val method: String, template: String, val handler: (Call) -> ApiResponse) {
        val segments: List<String> = template.trim('/').split('/')
    }

    /** The result of routing one request. */
    sealed class Match {
        /** A route matched; [values] holds the bound `{param}` segments. */
        class Found(val endpoint: Endpoint, val values: Map<String, String>) : Match()
        /** No route accepts this non-GET/HEAD method → 405 with [allow]. */
        class MethodNotAllowed(val allow: String) : Match()
        /** The path is a file request (has an extension) that wasn't matched → 404. */
        object NotFound : Match()
        /** No GET/HEAD route matched and not a file path → the static-file fallback. */
        object Fallback : Match()
    }

    private val endpoints = ArrayList<Endpoint>()

    fun map(method: String, template: String, handler: (Call) -> ApiResponse) {
        endpoints.add(Endpoint(method, template, handler))
    }

    fun get(template: String, handler: (Call) -> ApiResponse) = map("GET", template, handler)
    fun post(template: String, handler: (Call) -> ApiResponse) = map("POST", template, handler)
    fun put(template: String, handler: (Call) -> ApiResponse) = map("PUT", template, handler)
    fun delete(template: String, handler: (Call) -> ApiResponse) = map("DELETE", template, handler)

    private fun bind(endpoint: Endpoint, segments: List<String>): Map<String, String>? {
        if (endpoint.segments.size != segments.size) return null
        val values = LinkedHashMap<String, String>()
        for (i in segments.indices) {
            val template = endpoint.segments[i]
            val actual = segments[i]
            if (template.startsWith("{") && template.endsWith("}")) {
                if (actual.isEmpty()) return null
                values[template.substring(1, template.length - 1)] = actual
            } else if (!template.equals(actual, ignoreCase = true)) {
                return null
            }
        }
        return values
    }

    /** Literal segments outrank wildcard ones so the most specific route wins. */
    private fun precedence(endpoint: Endpoint): String =
        endpoint.segments.joinToString("") { if (it.startsWith("{")) "1" else "0" }

    fun match(method: String, path: String): Match {
        val segments = segments(path)

        val structural = endpoints.mapNotNull { endpoint ->
            bind(endpoint, segments)?.let { endpoint to it }
        }

        val accepting = structural.filter { (e, _) -> e.method == method }
        if (accepting.isNotEmpty()) {
            val (endpoint, values) = accepting.minBy { precedence(it.first) }
            return Match.Found(endpoint, values)
        }

        // Any method other than GET/HEAD without an accepting route is rejected;
        // GET and HEAD are always listed as allowed.
        if (method !in listOf("GET", "HEAD")) {
            val allow = (structural.map { it.first.method } + listOf("GET", "HEAD"))
                .toSortedSet().joinToString(", ")
            return Match.MethodNotAllowed(allow)
        }

        return if (isFilePath(path)) Match.NotFound else Match.Fallback
    }

    companion object {
        fun segments(path: String): List<String> {
            var p = if (path.startsWith("/")) path.substring(1) else path
            if (p.endsWith("/")) p = p.substring(0, p.length - 1)
            return if (p.isEmpty()) emptyList() else p.split('/')
        }

        fun isFilePath(path: String): Boolean {
            val lastSlash = path.lastIndexOf('/')
            return path.substring(lastSlash + 1).contains('.')
        }
    }
}
