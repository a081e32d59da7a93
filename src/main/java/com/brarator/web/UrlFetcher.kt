/*
 * Server-side GET of an http or https URL for the file import. Each hop resolves its host once
 * under the fetch policy and connects to exactly that address, so the address that was checked is
 * the address that is used; https is layered over the same socket with the host's name for SNI
 * and the certificate's host check. Redirects are followed hop by hop under the same rules (never
 * from https to http). The response is read as HTTP/1.1: status line, headers, then a body framed
 * by Transfer-Encoding: chunked, Content-Length, or the connection's end.
 */
package com.brarator.web

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Fetches URLs for the server. [policy] decides which addresses may be reached
 * ([FetchPolicy.PublicOnly]: only what [FetchAddressPolicy] accepts); [timeoutMs] bounds the
 * connect and every read.
 */
class UrlFetcher(private val policy: FetchPolicy, private val timeoutMs: Int) {

    /** An open response; closing it closes the connection. [contentLength] is -1 when unknown. */
    class Response(
        val status: Int,
        val contentType: String?,
        val contentLength: Long,
        val body: InputStream,
        private val socket: Socket,
    ) : Closeable {
        override fun close() {
            try { socket.close() } catch (_: IOException) {}
        }
    }

    /** GETs [uri], following redirects; throws IOException when it can't be fetched. */
    fun get(uri: URI): Response {
        var target = uri
        var hops = 0
        while (true) {
            val response = once(target)
            val location = if (response.status in Redirects) response.header("location") else null
            if (location == null) return response.open
            val next = try { target.resolve(location.trim()) } catch (e: IllegalArgumentException) { null }
            // A redirect that can't be followed is handed back as it is.
            if (next == null || hops >= MaxRedirects || next.scheme?.lowercase() !in setOf("http", "https") ||
                (target.scheme.equals("https", true) && next.scheme.equals("http", true))) return response.open
            response.open.close()
            target = next
            hops++
        }
    }

    private class Raw(val open: Response, private val headers: List<Pair<String, String>>) {
        val status get() = open.status
        fun header(name: String): String? = headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
    }

    /** The address [host] may be reached at under [policy], or null. */
    private fun resolve(host: String): InetAddress? = when (policy) {
        FetchPolicy.PublicOnly -> FetchAddressPolicy.resolvePublic(host)
        FetchPolicy.Reference -> try {
            InetAddress.getAllByName(host.removePrefix("[").removeSuffix("]")).firstOrNull()
        } catch (_: Exception) { null }
    }

    private fun once(uri: URI): Raw {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host ?: throw IOException("no host")
        val secure = when (scheme) {
            "https" -> true
            "http" -> false
            else -> throw IOException("unsupported scheme")
        }
        val port = if (uri.port != -1) uri.port else if (secure) 443 else 80
        val address = resolve(host) ?: throw IOException("address not allowed")

        var socket = Socket()
        try {
            socket.connect(InetSocketAddress(address, port), timeoutMs)
            socket.soTimeout = timeoutMs
            if (secure) {
                val name = host.removePrefix("[").removeSuffix("]")
                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(socket, name, port, true) as SSLSocket
                socket = tls
                tls.sslParameters = tls.sslParameters.apply {
                    // The certificate must name the host the URL names.
                    endpointIdentificationAlgorithm = "HTTPS"
                    // SNI only for names; an address literal is sent without one.
                    if (!name.contains(':') && !name.all { it.isDigit() || it == '.' }) serverNames = listOf(SNIHostName(name))
                }
                tls.startHandshake()
            }

            val path = (uri.rawPath?.ifEmpty { null } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
            val authority = if (uri.port == -1) host else "$host:$port"
            val request = "GET $path HTTP/1.1\r\nHost: $authority\r\nAccept: */*\r\n" +
                "Accept-Encoding: identity\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().apply { write(request.toByteArray(Charsets.ISO_8859_1)); flush() }

            val input = BufferedInputStream(socket.getInputStream())
            var status: Int
            var headers: List<Pair<String, String>>
            // Interim 1xx responses come before the real one and are skipped.
            do {
                val statusLine = readLine(input) ?: throw IOException("no response")
                val parts = statusLine.split(' ', limit = 3)
                if (parts.size < 2 || !parts[0].startsWith("HTTP/")) throw IOException("bad status line")
                status = parts[1].toIntOrNull() ?: throw IOException("bad status line")
                headers = readHeaders(input)
            } while (status in 100..199)

            fun header(name: String) = headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
            val chunked = header("transfer-encoding")?.lowercase()?.contains("chunked") == true
            val length = if (chunked) -1L else header("content-length")?.trim()?.toLongOrNull()?.takeIf { it >= 0 } ?: -1L
            val body: InputStream = when {
                chunked -> ChunkedBody(input)
                length >= 0 -> BoundedBody(input, length)
                else -> input
            }
            return Raw(Response(status, header("content-type"), length, body, socket), headers)
        } catch (e: Exception) {
            try { socket.close() } catch (_: IOException) {}
            throw if (e is IOException) e else IOException(e)
        }
    }

    /** Reads one CRLF- (or LF-) terminated line as ISO-8859-1, or null at the end of the stream. */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().removeSuffix("\r")
            if (sb.length >= MaxLine) throw IOException("header line too long")
            sb.append(b.toChar())
        }
    }

    private fun readHeaders(input: InputStream): List<Pair<String, String>> {
        val headers = ArrayList<Pair<String, String>>()
        while (true) {
            val line = readLine(input) ?: throw IOException("truncated headers")
            if (line.isEmpty()) return headers
            if (headers.size >= MaxHeaders) throw IOException("too many headers")
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            headers.add(line.substring(0, colon).trim() to line.substring(colon + 1).trim())
        }
    }

    /** Exactly [remaining] bytes of the underlying stream. */
    private class BoundedBody(input: InputStream, private var remaining: Long) : FilterInputStream(input) {
        override fun read(): Int {
            if (remaining <= 0) return -1
            val b = super.read()
            if (b >= 0) remaining-- else throw IOException("body ended early")
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0) return -1
            val n = super.read(b, off, minOf(len.toLong(), remaining).toInt())
            if (n < 0) throw IOException("body ended early")
            remaining -= n
            return n
        }
    }

    /** A Transfer-Encoding: chunked body, decoded; trailers are read and dropped. */
    private inner class ChunkedBody(input: InputStream) : FilterInputStream(input) {
        private var left = 0L
        private var done = false

        private fun next(): Boolean {
            if (done) return false
            if (left > 0) return true
            val sizeLine = readLine(`in`) ?: throw IOException("truncated chunk")
            val size = sizeLine.substringBefore(';').trim().toLongOrNull(16)
            if (size == null || size < 0) throw IOException("bad chunk size")
            if (size == 0L) {
                readHeaders(`in`) // trailers
                done = true
                return false
            }
            left = size
            return true
        }

        private fun endChunk() {
            if (left == 0L && readLine(`in`)?.isEmpty() != true) throw IOException("bad chunk end")
        }

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!next()) return -1
            val n = `in`.read(b, off, minOf(len.toLong(), left).toInt())
            if (n < 0) throw IOException("truncated chunk")
            left -= n
            endChunk()
            return n
        }

        override fun available(): Int = 0
    }

    companion object {
        private val Redirects = setOf(301, 302, 303, 307, 308)
        private const val MaxRedirects = 10
        private const val MaxLine = 8192
        private const val MaxHeaders = 200
    }
}
