/*
 * Connects to the app's own node in two ways: a bound NodeProbeService for state queries, and a
 * lazily bound RemoteApi for API requests made by chat and apiGet. The probe binding is made on
 * the first query by ensure. ensure waits on a latch that the service connection counts down. A
 * disconnect clears the probe and replaces the latch, so later queries wait for a reconnect. A
 * failed query is logged and drops the cached probe.
 */
package com.brarator.android.fieldtest

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.brarator.android.RemoteApi
import com.brarator.platform.ApiRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Access to this app's own in-process node: state queries through
 * [NodeProbeService] and requests to the node's HTTP API.
 */
class NodeLink(private val context: Context) {

    /**
     * Volatile because query clears it outside the synchronized ensure, and the connection
     * callbacks set it.
     */
    @Volatile
    private var probe: IFieldProbe? = null
    /**
     * Stays true after a disconnect, so ensure does not bind again but waits for the existing
     * binding to reconnect.
     */
    private var bound = false

    /**
     * Released once per connection; replaced on disconnect so the next waiter blocks until the
     * service returns.
     */
    @Volatile
    private var latch = CountDownLatch(1)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            probe = IFieldProbe.Stub.asInterface(service)
            latch.countDown()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            latch = CountDownLatch(1)
            probe = null
        }
    }

    /** The connection the node's API requests go through, bound on first use. */
    private val remote: RemoteApi by lazy {
        // bind runs once, on first access from the chat supplier or apiGet.
        RemoteApi(context).apply { bind() }
    }

    /** A [NodeChat] over the node's in-process API. */
    val chat: NodeChat by lazy { NodeChat(api = { remote }) }

    /** Binds the probe service if needed and waits up to [timeoutMs] for it. */
    @Synchronized
    private fun ensure(timeoutMs: Long): IFieldProbe? {
        // Fast path: an already connected probe is returned without waiting.
        probe?.let { return it }
        if (!bound) {
            bound = context.bindService(
                Intent(context, NodeProbeService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
            // When bindService refuses, bound stays false so the next call tries again.
            if (!bound) return null
        }
        // The await result is ignored, so probe may still be null after the timeout. ensure is
        // synchronized, so concurrent callers wait one after another, each up to its timeout.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        return probe
    }

    /** One probe query by name, or null when the service is unreachable
     * or the query fails. */
    fun query(what: String, timeoutMs: Long = 15_000): String? = try {
        ensure(timeoutMs)?.query(what)
    } catch (e: Exception) {
        Kit.log("node probe '$what' failed: ${describe(e)}")
        // Drops the cached proxy after any failure so later calls go through ensure again.
        probe = null
        null
    }

    /** status.json parsed, or null if it is unavailable or not valid JSON. */
    fun status(): JSONObject? =
        query("status")?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Polls [status] until the node reports running, the deadline passes or the run is stopped. */
    fun awaitRunning(timeoutMs: Long): JSONObject? {
        // The deadline is checked only before each round. Each status call can wait up to 15 s and
        // is followed by a 2 s sleep, so the call can return well after timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline && !Kit.stopped) {
            status()?.let { if (it.optBoolean("running")) return it }
            Thread.sleep(2_000)
        }
        return null
    }

    /** Raw GET against the node's own API, e.g. "/api/sync". Returns
     * (status, bodyText), the body cut to [limit] characters. */
    fun apiGet(path: String, limit: Int = 600): Pair<Int, String> {
        val request = ApiRequest(
            "GET",
            path,
            "",
            mapOf(
                "origin" to "https://appassets.androidplatform.net",
                "sec-fetch-site" to "same-origin",
                "host" to "appassets.androidplatform.net",
            ),
            ByteArray(0),
        )
        // Unlike NodeChat.call, a streamed body here is read whole, with no MAX_RESPONSE cap.
        val reply = remote.handle(request)
        val body = reply.stream?.use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        } ?: String(reply.body, Charsets.UTF_8)
        // Clipping adds a marker. For example, with limit 600 a 700-character body becomes its
        // first 600 characters plus "...", 603 in all.
        val clipped = if (body.length > limit) body.take(limit) + "..." else body
        return reply.status to clipped
    }

    /** Last [lines] lines of the node's log. Empty if the node is
     * unreachable. */
    fun recentLog(lines: Int): List<String> =
        query("log:$lines")?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
}
