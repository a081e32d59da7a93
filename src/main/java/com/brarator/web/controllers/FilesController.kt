/*
 * Handles three routes: multipart upload, server-side fetch of a URL, and download by id. Upload
 * and fetch both end in IFileStore.save with bytes, a file name and a content type. Both are
 * capped by the shared Limit. Download reads the stored metadata and bytes back, then chooses how
 * the browser should treat them. Every handler checks for a signed-in caller after binding and
 * validation and before touching storage or the network.
 */
package com.brarator.web.controllers

import com.brarator.platform.ApiResponse
import com.brarator.web.DotNetText
import com.brarator.web.FetchPolicy
import com.brarator.web.Http
import com.brarator.web.Router
import com.brarator.web.UrlFetcher
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.abstractions.IFileStore
import com.brarator.web.dtos.FromUrlRequest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Locale

/** Multipart and server-side URL fetch. */
class FilesController(
    caller: ICurrentUserAccessor,
    private val files: IFileStore,
    /** The outbound-fetch policy; defaults to public addresses only. */
    fetchPolicy: FetchPolicy = FetchPolicy.PublicOnly,
) : ChatControllerBase(caller) {
    /**
     * Built once per controller and reused for every from-url request.
     */
    private val fetcher = UrlFetcher(fetchPolicy, 20000)

    override fun register(router: Router) {
        router.post("api/files") { call ->
            val file = call.formFile("file", Limit)
            call.ensureValid()
            tryGetUser() ?: return@post unauthorized() // not signed in
            // A bound but zero-length upload is rejected the same way as a missing one.
            if (file == null || file.data.isEmpty()) return@post badRequest()

            ok(files.save(ByteArrayInputStream(file.data), file.fileName, file.contentType))
        }

        router.post("api/files/from-url") { call ->
            val request = call.bodyOf(
                "Brarator.Web.Dtos.FromUrlRequest",
                FromUrlRequest.Companion::read,
                { r, c -> r.validate(c) },
            )
            call.ensureValid()
            tryGetUser() ?: return@post unauthorized() // not signed in
            // URL absence/form yields 400 with no attempt.
            var uri: URI? = null
            val url = request?.url
            // A null or whitespace URL leaves uri null, so the check below answers 400.
            if (!DotNetText.isNullOrWhiteSpace(url)) uri = absoluteUri(url!!)
            if (uri == null || (uri.scheme != "http" && uri.scheme != "https")) return@post badRequest()

            fromUrl(uri)
        }

        router.get("api/files/{id}") { call ->
            val id = call.route("id")
            tryGetUser() ?: return@get unauthorized() // not signed in
            val meta = files.getMetadata(id)
            val bytes = files.getBytes(id)
            // The file must have both metadata and bytes; if either is missing the response is
            // 404.
            if (meta == null || bytes == null) return@get notFound()

            val type = DotNetText.toLowerInvariant(meta.contentType)
            // "image/png", "video/mp4" and "audio/ogg" are shown inline. "image/svg+xml" and
            // "text/html" are not.
            val isInline = (type.startsWith("image/") && type != "image/svg+xml") || type.startsWith("video/") || type.startsWith("audio/")
            // SVG keeps its own type but is served as an attachment, while an unknown type is an opaque octet-stream.
            val contentType = if (isInline || type == "image/svg+xml") meta.contentType else "application/octet-stream"
            // Only a type copied from metadata reaches this check. One that Http.parseMediaType
            // rejects gives 500 instead of an unparsable header.
            if (Http.parseMediaType(contentType) == null) return@get ApiResponse(500)

            val headers = linkedMapOf(
                "Content-Type" to contentType,
                "X-Content-Type-Options" to "nosniff",
                "Content-Security-Policy" to "default-src 'none'; img-src 'self' data:; media-src 'self'; style-src 'unsafe-inline'; sandbox",
                "Content-Disposition" to ((if (isInline) "inline" else "attachment") + "; filename*=" + Http.encode5987(meta.name)),
            )
            ApiResponse(200, headers, bytes)
        }
    }

    /** Parses an absolute, hierarchical URI with its scheme lower-cased; null when the text isn't one. */
    private fun absoluteUri(text: String): URI? =
        try {
            val u = URI(DotNetText.trim(text))
            if (u.isAbsolute && !u.isOpaque) URI(u.scheme.lowercase(Locale.ROOT) + u.toString().substring(u.scheme.length)) else null
        } catch (_: Exception) {
            null
        }

    private fun fromUrl(uri: URI): ApiResponse =
        try {
            // The use block closes the response on every path, including the early returns inside
            // it.
            fetcher.get(uri).use { response ->
                if (response.status !in 200..299) return statusCode(415)
                // Only embeddable media types ([EmbeddablePrefixes]) are accepted.
                val contentType = (response.contentType ?: "").substringBefore(';').trim()
                // The prefix test ignores case. For example, "Image/PNG; charset=x" is cut to
                // "Image/PNG" and accepted.
                if (EmbeddablePrefixes.none { contentType.startsWith(it, ignoreCase = true) })
                    return statusCode(415)
                val name = uri.path.orEmpty().substringAfterLast('/').let { if (DotNetText.isNullOrWhiteSpace(it)) "download" else it }
                // Bounded before storing: a declared length over [Limit] is rejected up front, and the body is copied to a buffer
                // capped at [Limit].
                if (response.contentLength >= 0 && response.contentLength > Limit) return statusCode(413)
                val capped = ByteArrayOutputStream()
                val chunk = ByteArray(81920)
                var read = response.body.read(chunk)
                while (read > 0) {
                    // The size is checked before writing, so the buffer never grows past Limit.
                    // Exactly 25,000,000 bytes is accepted, and one byte more gives 413. A
                    // negative contentLength skips the upfront check, leaving only this loop.
                    if (capped.size() + read > Limit) return statusCode(413)
                    capped.write(chunk, 0, read)
                    read = response.body.read(chunk)
                }
                ok(files.save(ByteArrayInputStream(capped.toByteArray()), name, contentType))
            }
        } catch (_: Exception) {
            // Any exception, including one from files.save, is reported as 415.
            statusCode(415)
        }

    companion object {
        /**
         * A byte cap shared by the multipart upload and the URL fetch.
         */
        private const val Limit = 25_000_000L
        private val EmbeddablePrefixes = listOf("image/", "video/", "audio/")
    }
}
