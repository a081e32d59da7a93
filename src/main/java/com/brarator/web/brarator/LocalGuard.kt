/*
 * Decides per request whether to refuse it, and supplies the headers every response carries. A
 * caller passes the method and a header lookup to check. It tests Host against the allowlist
 * first, then, for methods other than GET and HEAD, the Origin's authority and Sec-Fetch-Site. The
 * companion builds the two preset guards and holds the path and authority helpers that check and
 * securityHeaders use.
 */
package com.brarator.web.brarator

import java.net.URI

/**
 * Request guards for the local listener:
 *
 *  - **Host allowlist.** When enabled, every request's Host header must be
 *    one of the allowed authorities, otherwise 400.
 *  - **Origin check.** Non-safe methods whose Origin isn't an allowed
 *    authority, or whose Sec-Fetch-Site is cross-site, are refused (403).
 *  - **Security headers on every response.**
 */
class LocalGuard(
    allowedHosts: Iterable<String>,
    private val checkHost: Boolean = true,
) {
    /**
     * Entries are uppercased once here and lookups are uppercased in allowed, so matching ignores
     * case; duplicates collapse in the set.
     */
    private val allowedHosts = allowedHosts.map { it.uppercase() }.toSet()

    private fun allowed(host: String): Boolean = host.uppercase() in allowedHosts

    /**
     * Returns a rejection status (400/403) or null to proceed. [header] is a
     * case-insensitive lookup.
     */
    fun check(method: String, header: (String) -> String?): Int? {
        // A missing Host becomes "", which no loopback entry matches, so the request gets 400.
        if (checkHost && !allowed(header("host") ?: "")) return 400

        if (method != "GET" && method != "HEAD") {
            val origin = header("origin")
            val originOk = origin == null || authorityOf(origin)?.let { allowed(it) } == true
            // Fetch-metadata backstop for requests that carry no Origin.
            val fetchSite = header("sec-fetch-site")
            // Any other value, such as same-site or cross-site, counts as cross-site, and the
            // comparison is case-sensitive.
            val crossSite = fetchSite != null &&
                fetchSite != "same-origin" && fetchSite != "none"
            if (!originOk || crossSite) return 403
        }
        return null
    }

    fun securityHeaders(path: String): Map<String, String> {
        val h = mutableMapOf(
            "X-Content-Type-Options" to "nosniff",
            "Referrer-Policy" to "no-referrer",
            "X-Frame-Options" to "DENY",
        )
        // /api/files responses don't get the page CSP.
        if (!startsWithSegments(path, "/api/files")) h["Content-Security-Policy"] = Csp
        return h
    }

    companion object {
        const val Csp =
            "default-src 'self'; script-src 'self' 'unsafe-inline'; " +
                "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; " +
                "media-src 'self' blob:; connect-src 'self'; object-src 'none'; " +
                "base-uri 'none'; frame-ancestors 'none'; form-action 'self'"

        /**
         * Loopback server: Host must be one of its own name:port authorities
         * ("localhost", "127.0.0.1" or "[::1]" with the given port).
         */
        fun loopback(port: Int) = LocalGuard(
            listOf("localhost:$port", "127.0.0.1:$port", "[::1]:$port"),
        )

        /** Origin check against the given authority only, no Host check. */
        fun appOrigin(authority: String) = LocalGuard(listOf(authority), checkHost = false)

        /**
         * Compares the prefix ignoring case and requires it to end at the path's end or a '/';
         * "/API/Files/a" matches "/api/files".
         */
        fun startsWithSegments(path: String, prefix: String): Boolean =
            path.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true) &&
                (path.length == prefix.length || path[prefix.length] == '/')

        private val defaultPorts = mapOf(
            "http" to 80, "https" to 443, "ws" to 80, "wss" to 443, "ftp" to 21,
        )

        /** "scheme://host[:port]" → "host[:port]" with default ports elided. */
        fun authorityOf(origin: String): String? = try {
            val u = URI(origin.trim())
            val scheme = u.scheme?.lowercase()
            when {
                !u.isAbsolute || u.isOpaque || scheme == null -> null
                // A URI without a host gives "" only when it has no authority at all; otherwise it
                // gives null.
                u.host == null -> if (u.rawAuthority == null) "" else null
                else -> {
                    val port = u.port
                    buildString {
                        append(u.host.lowercase())
                        if (port != -1 && defaultPorts[scheme] != port) append(":").append(port)
                    }
                }
            }
        } catch (_: Exception) { null }
    }
}
