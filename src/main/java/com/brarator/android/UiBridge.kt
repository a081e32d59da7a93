package com.brarator.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.brarator.platform.ApiHandler
import com.brarator.platform.ApiRequest
import com.brarator.platform.ApiResponse
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge between the WebView and the in-process API. Assets and `/api/` fetches from the app
 * origin are served by [intercept]; messages from the fetch shim go through [dispatch], and
 * `/api/android/` paths are answered by [native].
 */
class UiBridge(
    private val context: Context,
    /** Null until the API is ready. */
    private val api: () -> ApiHandler?,
) {
    companion object {
        const val MAX_BODY = 27 * 1024 * 1024
        const val HOST = "appassets.androidplatform.net"
        const val ORIGIN = "https://$HOST"
        const val BRIDGE_NAME = "BraratorBridge"

        fun mimeFor(name: String): String =
            when (name.substringAfterLast('.', "").lowercase()) {
                "html" -> "text/html"
                "js" -> "text/javascript"
                "css" -> "text/css"
                "json" -> "application/json"
                "svg" -> "image/svg+xml"
                "png" -> "image/png"
                "ico" -> "image/x-icon"
                "woff2" -> "font/woff2"
                else -> "application/octet-stream"
            }
    }

    /** Handler for `/api/android/` requests; null until set. */
    @Volatile
    var native: ((ApiRequest) -> ApiResponse?)? = null

    private val main = Handler(Looper.getMainLooper())
    private val workers = Executors.newFixedThreadPool(8, object : ThreadFactory {
        private val n = AtomicInteger()
        override fun newThread(r: Runnable) = Thread(r, "ui-api-${n.incrementAndGet()}").apply { isDaemon = true }
    })

    /**
     * Attach the message channel page -> native. Prefers a `WebMessageListener`, which reports
     * the sender's frame origin; falls back to `addJavascriptInterface` otherwise.
     */
    fun install(webView: WebView) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                BRIDGE_NAME,
                setOf(ORIGIN),
            ) { _, message, sourceOrigin, isMainFrame, reply ->
                if (!isMainFrame || sourceOrigin.toString().trimEnd('/') != ORIGIN) return@addWebMessageListener
                dispatch(message.data ?: return@addWebMessageListener) { main.post { reply.postMessage(it) } }
            }
        } else {
            webView.addJavascriptInterface(LegacyBridge(webView), BRIDGE_NAME)
        }
    }

    private inner class LegacyBridge(private val webView: WebView) {
        @JavascriptInterface
        fun postMessage(json: String) {
            // No frame origin on this path, so only serve and answer an origin we would trust
            // (the page's URL is read on the main thread).
            main.post {
                val page = webView.url
                if (page == null || (page != ORIGIN && !page.startsWith("$ORIGIN/"))) return@post
                dispatch(json) { reply ->
                    main.post {
                        val url = webView.url
                        if (url != null && (url == ORIGIN || url.startsWith("$ORIGIN/"))) {
                            webView.evaluateJavascript(
                                "window.__braratorReply(${JSONObject.quote(reply)})",
                                null,
                            )
                        }
                    }
                }
            }
        }
    }

    /** Serve a URL, or null to let the WebView handle it. */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (url.scheme != "https" || url.host != HOST) return null

        val path = url.encodedPath ?: "/"
        if (path.startsWith("/api/")) {
            // `/api/android/*` is native-only; refuse the URL form so a fetch cannot reach `native`.
            if (path.startsWith("/api/android/")) return plain(405, "use fetch")
            // Intercepted requests carry no body, so only GET/HEAD are served here.
            if (request.method != "GET" && request.method != "HEAD") return plain(405, "use fetch")
            val handler = api() ?: return plain(503, "starting")
            val headers = request.requestHeaders.mapKeys { it.key.lowercase() }
            val response = runCatching {
                handler.handle(
                    ApiRequest(
                        method = request.method,
                        path = decodePath(path),
                        query = url.encodedQuery ?: "",
                        headers = headers,
                        body = ByteArray(0),
                    ),
                )
            }.getOrElse { return plain(500, "error") }
            return response.toWebResponse()
        }

        return serveAsset(path)
    }

    private fun serveAsset(path: String): WebResourceResponse? {
        // The fetch shim is served as its own file and injected into index.html.
        if (path == "/bridge/fetch-shim.js") {
            return asset("bridge/fetch-shim.js", "text/javascript")
        }
        // SPA fallback: unknown paths without an extension get index.html.
        val decoded = path.trimStart('/').ifEmpty { "index.html" }
        // Reject `.`/`..` segments and backslashes so a path cannot escape the asset root.
        if (decoded.split('/').any { it == ".." || it == "." } || '\\' in decoded) return plain(400, "")
        val exists = runCatching {
            context.assets.open("" + decoded).close()
            true
        }.getOrDefault(false)
        // Extensioned assets that are missing are real asset 404s; everything else is SPA history.
        if (!exists && decoded.substringAfterLast('/').contains('.')) return plain(404, "not found")
        if (!exists || decoded == "index.html") return indexHtml()
        return asset("" + decoded, mimeFor(decoded))
    }

    private fun indexHtml(): WebResourceResponse {
        val html = context.assets.open("").use { it.readBytes().toString(Charsets.UTF_8) }
            .replaceFirst("<head>", "<head><script src=\"/bridge/fetch-shim.js\"></script>")
        return WebResourceResponse("text/html", "utf-8", 200, "", pageHeaders(), ByteArrayInputStream(html.toByteArray()))
    }

    private fun asset(name: String, mime: String): WebResourceResponse {
        val stream = context.assets.open(name)
        val enc = if (mime.startsWith("text/") || mime.endsWith("json")) "utf-8" else null
        return WebResourceResponse(mime, enc, 200, "", pageHeaders(), stream)
    }

    /** Response headers for everything the WebView loads from our origin. */
    private fun pageHeaders() = mapOf(
        "X-Content-Type-Options" to "nosniff",
        "Referrer-Policy" to "no-referrer",
        // Loaded from a local origin, so lock the page to itself.
        "Content-Security-Policy" to "default-src 'self'; script-src 'self' 'unsafe-inline'; " +
            "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' blob:; " +
            "connect-src 'self'; object-src 'none'; base-uri 'none'; frame-src 'none'; " +
            "frame-ancestors 'none'; form-action 'self'",
    )

    /** Dispatch a fetch the shim sent over the message channel. */
    private fun dispatch(json: String, reply: (String) -> Unit) {
        val request: ApiRequest
        val id: Long
        try {
            val msg = JSONObject(json)
            id = msg.getLong("")
            val headers = HashMap<String, String>()
            // The shim runs in the page, so pin the claimed origin and host to the UI's own.
            val h = msg.optJSONObject("headers") ?: JSONObject()
            h.keys().forEach { k -> headers[k.lowercase()] = h.getString(k) }
            headers["origin"] = ORIGIN
            headers["sec-fetch-site"] = "same-origin"
            headers["host"] = "appassets.androidplatform.net"

            val body = Base64.decode(msg.optString("body", ""), 0)
            // Refuse bodies over MAX_BODY.
            if (body.size > MAX_BODY) {
                runCatching { errorJson(msg.getLong(""), "request too large") }.onSuccess(reply)
                return
            }

            // Refuse anything outside /api/ rather than let the bridge be steered elsewhere.
            val path = msg.getString("path")
            if (!path.startsWith("/api/")) return
            request = ApiRequest(
                method = msg.getString("method").uppercase(),
                path = decodePath(path),
                query = msg.optString("query", ""),
                headers = headers,
                body = body,
            )
        } catch (_: Exception) {
            // No trusted id to address a reply to, so drop malformed messages.
            return
        }

        workers.execute {
            val handler = api()
            // `/api/android/*` is native-only: handle it before `handler` short-circuits, so a
            // native command still works while the API is still starting.
            val response = when {
                request.path.startsWith("/api/android/") ->
                    // Fail closed on a throw or an unwired channel rather than falling through to `handler`.
                    runCatching { native?.invoke(request) }.getOrNull()
                        ?: ApiResponse(404)
                handler == null ->
                    // Still starting: 503.
                    ApiResponse(503, mapOf("content-type" to "text/plain"), "starting".toByteArray())
                else -> runCatching { handler.handle(request) }.getOrElse { ApiResponse(500) }
            }
            reply(responseJson(id, response))
        }
    }

    private fun responseJson(id: Long, response: ApiResponse): String {
        val body = response.stream?.use { it.readBytes() } ?: response.body
        return JSONObject().apply {
            put("", id)
            put("status", response.status)
            put("headers", JSONObject().apply { response.headers.forEach { (k, v) -> put(k, v) } })
            put("body", Base64.encodeToString(body, Base64.NO_WRAP))
        }.toString()
    }

    /** Build the error JSON with a JSONObject so an arbitrary id/message cannot break it. */
    @Throws(JSONException::class)
    private fun errorJson(id: Long, error: String): String =
        JSONObject().apply { put("", id); put("error", error) }.toString()

    private fun ApiResponse.toWebResponse(): WebResourceResponse {
        val contentType = headers.entries.firstOrNull { it.key.equals("content-type", true) }?.value
            ?: "application/octet-stream"
        val mime = contentType.substringBefore(';').trim()
        val enc = contentType.substringAfter("charset=", "").ifEmpty { null }
        val hs = HashMap(headers)
        hs["X-Content-Type-Options"] = "nosniff"
        return WebResourceResponse(
            mime, enc, status, if (status in 200..299) "" else "Error",
            hs, stream ?: ByteArrayInputStream(body),
        )
    }

    private fun plain(status: Int, message: String) =
        WebResourceResponse("text/plain", "utf-8", status, if (status < 400) "" else "Error",
            pageHeaders(), ByteArrayInputStream(message.toByteArray()))

    private fun decodePath(encoded: String): String =
        encoded.split("", "").joinToString("") { Uri.decode(it) }

    fun shutdown() {
        workers.shutdownNow()
    }
}
