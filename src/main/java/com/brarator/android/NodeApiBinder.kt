/*
 * The service side of RemoteApi: answers INodeApi.handle with the node's API. The request meta is
 * JSON (method, path, query, headers), the request body is read from its pipe to the end, and the
 * response body is written to the second pipe on a thread of its own, so the caller can read it
 * after handle has returned. Until the runtime exists, callers get a 503.
 */
package com.brarator.android

import android.os.ParcelFileDescriptor
import com.brarator.platform.ApiHandler
import com.brarator.platform.ApiRequest
import com.brarator.platform.ApiResponse
import java.io.IOException
import org.json.JSONObject

/**
 * [INodeApi] over the API that [api] returns at call time (null while the node is not running).
 */
class NodeApiBinder(private val api: () -> ApiHandler?) : INodeApi.Stub() {

    override fun handle(meta: String, body: ParcelFileDescriptor, response: ParcelFileDescriptor): String {
        val request = JSONObject(meta)
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(body).use { it.readBytes() }
        val headers = LinkedHashMap<String, String>()
        val headersJson = request.optJSONObject("headers") ?: JSONObject()
        for (key in headersJson.keys()) headers[key] = headersJson.getString(key)

        val handler = api()
        val answer = if (handler == null) {
            ApiResponse(503, headers = mapOf("content-type" to "text/plain"), body = "starting".toByteArray())
        } else {
            handler.handle(
                ApiRequest(
                    request.optString("method", "GET"),
                    request.optString("path"),
                    request.optString("query"),
                    headers,
                    bytes,
                ),
            )
        }

        // In the same process the caller holds this very descriptor and closes it once handle
        // returns, so the writer keeps a duplicate of its own.
        val out = response.dup()
        runCatching { response.close() }
        Thread({
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(out).use { sink ->
                    val stream = answer.stream
                    if (stream != null) stream.use { it.copyTo(sink) } else sink.write(answer.body)
                }
            } catch (e: IOException) {
                // The reader went away; nothing more to send.
            }
        }, "node-api-body").apply { isDaemon = true }.start()

        val outHeaders = JSONObject()
        for ((key, value) in answer.headers) outHeaders.put(key, value)
        return JSONObject().put("status", answer.status).put("headers", outHeaders).toString()
    }
}
