/*
 * Runs a small HTTP/1.x server on the loopback address that answers one request per connection and
 * forwards authenticated /api/ requests to an ApiHandler obtained from a lambda. start must run
 * first: it loads or creates the shared token, opens the listening socket and spawns an accept
 * thread that hands each connection to a pool of eight daemon workers. Each worker parses the
 * head, checks the token, enforces framing and size limits, rewrites origin headers, calls the
 * handler and writes one Content-Length response before the socket closes. stop closes the shared
 * socket, which ends the accept loop.
 */
package com.brarator.android

import android.content.Context
import android.util.Log
import com.brarator.platform.ApiHandler
import com.brarator.platform.ApiRequest
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loopback-only debug HTTP API on 127.0.0.1:[PORT]. Authenticated `/api/`
 * requests are forwarded to the app's [ApiHandler].
 *
 * - Token: generated once as 24 random bytes (hex) in the app-private file
 *   `files/debug-token`; clients send it as the `X-BraraTor-Token` header.
 */
internal object DebugApi {
    const val PORT = 5180
    private const val TAG = "Brarator"

    // Per-connection request limits: bounded header size and bounded body
    // length, checked before the body buffer is allocated.
    private const val MAX_HEADER = 16_384
    /**
     * This is 27 MiB; any larger Content-Length gets 413, so the later toInt conversion of the
     * length cannot overflow.
     */
    private const val MAX_BODY = 27 * 1024 * 1024
    /**
     * Daemon threads so the pool never keeps the process alive; connections beyond eight wait in
     * the executor's queue until a worker frees up.
     */
    private val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "debug-api").apply { isDaemon = true } }
    /**
     * Volatile so start and stop on different threads see the same socket; null means the server
     * is not running.
     */
    @Volatile private var server: ServerSocket? = null

    fun start(context: Context, api: () -> ApiHandler?) {
        // A second call while a socket is held returns early.
        if (server != null) return
        val token = tokenFor(context)
        val socket = try {
            ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"))
        } catch (e: Exception) {
            // Any bind failure leaves server null, so a later start can try again.
            Log.w(TAG, "debug API not started: ${e.message}"); return
        }
        server = socket
        Thread({
            while (!socket.isClosed) {
                // accept throws once stop closes the socket, which ends this loop.
                val client = try { socket.accept() } catch (_: Exception) { break }
                pool.execute { serve(client, token, api) }
            }
        }, "debug-api-accept").apply { isDaemon = true }.start()
        Log.i(TAG, "[Debug] test API on 127.0.0.1:$PORT (token in files/debug-token)")
    }

    fun stop() {
        runCatching { server?.close() }
        server = null
    }

    /**
     * Creates the file only when it is absent: 24 random bytes become 48 lowercase hex characters,
     * e.g. byte 0x0a becomes "0a". The trimmed file text is returned as bytes, so whatever token
     * the file holds is what clients must send.
     */
    private fun tokenFor(context: Context): ByteArray {
        val f = File(context.filesDir, "debug-token")
        if (!f.exists()) {
            val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
            f.writeText(bytes.joinToString("") { "%02x".format(it) })
        }
        return f.readText().trim().toByteArray()
    }

    private fun serve(client: Socket, token: ByteArray, api: () -> ApiHandler?) {
        client.use { socket ->
            socket.soTimeout = 60_000   // stalled clients time out and free the thread
            // One BufferedInputStream for the head; the body read MUST run
            // through the same stream so bytes it buffered past the header
            // terminator aren't lost.
            val input = BufferedInputStream(socket.getInputStream())
            val out = socket.getOutputStream()
            // A missing terminator, early end of stream or a head over MAX_HEADER all yield 400.
            val head = readHead(input) ?: return respond(out, 400, emptyMap(), "bad request".toByteArray())
            val lines = head.split("\r\n")
            // Strict request line: exactly `METHOD SP TARGET SP HTTP/1.x`.
            val parts = lines[0].split(' ')
            // For "GET /api/x HTTP/1.1" the parts are method, target and version; an extra space
            // produces more than three parts and is rejected.
            if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) {
                return respond(out, 400, emptyMap(), ByteArray(0))
            }
            // Names are lowercased for lookup; lines without a colon or with an empty name are
            // dropped, and a repeated name keeps its last value through toMap.
            val headers = lines.drop(1).mapNotNull { l ->
                val i = l.indexOf(':')
                if (i > 0) l.substring(0, i).trim().lowercase() to l.substring(i + 1).trim() else null
            }.toMap()
            // Constant-time token compare.
            val provided = (headers["x-brarator-token"] ?: "").toByteArray()
            // A missing header gives an empty array, which never matches a non-empty token;
            // authentication happens before any body byte is read.
            if (!MessageDigest.isEqual(provided, token)) return respond(out, 401, emptyMap(), ByteArray(0))
            // Length-delimited framing only: chunked/TE bodies are
            // refused, and Content-Length is bounded before allocation.
            if (headers.containsKey("transfer-encoding")) {
                return respond(out, 411, emptyMap(), ByteArray(0))
            }
            // A missing or non-numeric Content-Length counts as zero, so no body is read.
            val contentLen = headers["content-length"]?.toLongOrNull() ?: 0L
            if (contentLen < 0 || contentLen > MAX_BODY) {
                return respond(out, 413, emptyMap(), ByteArray(0))
            }
            // A body shorter than announced ends the connection with no response.
            val body = readExactly(input, contentLen.toInt()) ?: return
            // Debug API: restrict to /api/*.
            val method = parts[0]
            val path0 = parts[1]
            val path = path0.substringBefore('?')
            // For "/api/x?a=1" the path is "/api/x" and the query "a=1"; without '?' the query is
            // empty.
            val query = if ('?' in path0) path0.substringAfter('?') else ""
            if (!path.startsWith("/api/")) return respond(out, 404, emptyMap(), ByteArray(0))
            // The token already authenticated the caller; present the request
            // with the WebView's same-origin headers.
            val proxied = headers.toMutableMap().apply {
                this["origin"] = "https://appassets.androidplatform.net"
                this["sec-fetch-site"] = "same-origin"
                this["host"] = "appassets.androidplatform.net"
                remove("x-brarator-token")
            }
            // The lambda returns null until a handler exists, and callers then get 503.
            val handler = api() ?: return respond(out, 503, emptyMap(), "starting".toByteArray())
            val resp = try {
                handler.handle(ApiRequest(method.uppercase(), path, query, proxied, body))
            } catch (e: Exception) {
                return respond(out, 500, emptyMap(), ByteArray(0))
            }
            // Streamed responses are drained fully and the stream closed;
            // otherwise the buffered body is sent.
            val respBody = resp.stream?.use { it.readBytes() } ?: resp.body
            respond(out, resp.status, resp.headers, respBody)
        }
    }

    /**
     * Reads byte by byte, counting how many terminator bytes have matched; a mismatching byte
     * restarts the count at 1 if it is CR, else at 0. After "\r\n\r" the count is 3 and a
     * following "\n" reaches 4. ISO-8859-1 maps each byte to one char, so dropping four chars
     * removes exactly the terminator.
     */
    private fun readHead(input: InputStream): String? {
        val sb = ByteArrayOutputStream()
        var matched = 0
        val term = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
        while (sb.size() < MAX_HEADER) {
            val b = input.read()
            if (b < 0) return null
            sb.write(b)
            matched = if (b.toByte() == term[matched]) matched + 1
                      else if (b.toByte() == term[0]) 1 else 0
            if (matched == 4) return sb.toString(Charsets.ISO_8859_1.name()).dropLast(4)
        }
        return null   // header too large
    }

    /**
     * Loops because read may return fewer bytes than asked; a count of zero returns an empty array
     * without reading.
     */
    private fun readExactly(input: InputStream, count: Int): ByteArray? {
        val buf = ByteArray(count)
        var off = 0
        while (off < count) {
            val n = input.read(buf, off, count - off)
            if (n < 0) return null   // short body: drop connection
            off += n
        }
        return buf
    }

    private fun respond(out: OutputStream, status: Int, headers: Map<String, String>, body: ByteArray) {
        val head = StringBuilder("HTTP/1.1 $status X\r\n")
        headers.forEach { (k, v) ->
            // Skip framing headers and any name or value containing CR/LF
            // so header injection stays impossible.
            if (k.equals("content-length", true) || k.equals("transfer-encoding", true) ||
                k.equals("connection", true)) return@forEach
            if ('\r' in k || '\n' in k || '\r' in v || '\n' in v) return@forEach
            head.append(k).append(": ").append(v).append("\r\n")
        }
        // Framing always comes from the actual body size, and every response closes the
        // connection, matching the one-request-per-connection handling in serve.
        head.append("Content-Length: ${body.size}\r\nConnection: close\r\n\r\n")
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }
}
