/*
 * Turns the node's in-process API handler into chat operations. Every method goes through call,
 * which sends a JSON request with same-origin headers and drains either the buffered body or a
 * size-capped stream into a Reply. Lookup methods turn a non-2xx or unparseable reply into null.
 * Mutating methods (createNetwork, invite, join, post) return the raw Reply so callers can inspect
 * error statuses. A chat flow runs in order: networks to pick a network, generalChannel to get its
 * channel id, then post, history or peerMessages on that id. Nothing is kept between calls except
 * the handler supplier.
 */
package com.brarator.android.fieldtest

import com.brarator.platform.ApiHandler
import com.brarator.platform.ApiRequest
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat calls made through the node's in-process API handler:
 *
 *  - invite / join via a link → POST /api/networks/{id}/invites,
 *    POST /api/join
 *  - post in General → GET /api/sync → POST /api/channels/{id}/posts
 *  - read what others send        → GET /api/channels/{id}/history
 *
 * Responses come back buffered OR streamed; both are consumed by
 * [call]. Streamed responses are capped at [MAX_RESPONSE] bytes.
 */
class NodeChat(
    /** Supplies the node's handler. When it returns null, [call] answers
     * with a 503 reply. */
    private val api: () -> ApiHandler?,
) {

    /**
     * The cap is 4 × 1024 × 1024 = 4,194,304 bytes. It applies only to streamed replies; a
     * buffered body is decoded whole.
     */
    companion object {
        /** Maximum number of bytes read from a streamed response. */
        const val MAX_RESPONSE = 4 * 1024 * 1024
    }

    /** One response, fully drained. */
    class Reply(val status: Int, val body: String) {
        /**
         * Any 2xx counts as success, so the 503 built when no handler exists is not ok and lookup
         * methods return null for it.
         */
        val ok: Boolean get() = status in 200..299
        /**
         * Parsing failures yield null instead of throwing. For example, a body of "[]" gives null
         * here but a valid array from array().
         */
        fun json(): JSONObject? = runCatching { JSONObject(body) }.getOrNull()
        fun array(): JSONArray? = runCatching { JSONArray(body) }.getOrNull()
    }

    /**
     * One entry of GET /api/networks. Missing booleans default to false through optBoolean, and
     * members holds member ids with duplicates collapsed.
     */
    class NetworkRow(
        val id: String,
        val name: String,
        val isOwner: Boolean,
        val out: Boolean,
        val members: Set<String>,
    )

    /** Calls the in-process API with same-origin headers. */
    fun call(
        method: String,
        path: String,
        query: String = "",
        body: JSONObject? = null,
    ): Reply {
        /**
         * Without a handler no request is made and the reply is 503 with an empty body.
         */
        val handler = api() ?: return Reply(503, "")
        /**
         * A null body is sent as zero bytes, and content-type is added below only when a body
         * exists.
         */
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val headers = mutableMapOf(
            // Same-origin request headers for the node's own address.
            "origin" to "https://appassets.androidplatform.net",
            "sec-fetch-site" to "same-origin",
            "host" to "appassets.androidplatform.net",
        )
        if (body != null) headers["content-type"] = "application/json"
        val response = handler.handle(ApiRequest(method, path, query, headers, bytes))
        /**
         * A stream takes precedence over the buffered body and is closed by use after the bounded
         * read; any data past the cap stays unread.
         */
        val text = response.stream?.use { stream -> readBounded(stream) } ?: response.body
        return Reply(response.status, String(text, Charsets.UTF_8))
    }

    /** Reads [input] until end of stream or until [MAX_RESPONSE] bytes are held. */
    private fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        // Each read takes up to 16 KiB, and the write is clamped so the total never exceeds the
        // cap. For example, with 4,190,000 bytes held and a read of 16,384, only 4,304 bytes are
        // written and the loop then ends.
        while (out.size() < MAX_RESPONSE) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, minOf(n, MAX_RESPONSE - out.size()))
        }
        return out.toByteArray()
    }

    /** The signed-in user's id — GET /api/auth/me, or null if the call fails
     * or the id is not a valid API id. */
    fun myUserId(): String? {
        // A failed call or a non-object body both end in null before any field is read.
        val me = call("GET", "/api/auth/me").takeIf { it.ok }?.json() ?: return null
        // optString gives an empty string for a missing id, and the id is returned only if isApiId
        // accepts it.
        val id = me.optString("id")
        return id.takeIf { NetIds.isApiId(it) }
    }

    /**
     * The user's networks — GET /api/networks, with the ids of each
     * network's members.
     */
    fun networks(): List<NetworkRow>? {
        val payload = call("GET", "/api/networks").takeIf { it.ok }?.array()
            ?: return null
        val out = mutableListOf<NetworkRow>()
        for (i in 0 until payload.length()) {
            // Non-object entries and entries with rejected ids are skipped silently, so the result
            // can be shorter than the payload.
            val o = payload.optJSONObject(i) ?: continue
            val id = o.optString("id")
            if (!NetIds.isApiId(id)) continue
            val members = mutableSetOf<String>()
            val arr = o.optJSONArray("members")
            if (arr != null) {
                for (j in 0 until arr.length()) {
                    // The continue inside the add argument skips member entries that are not
                    // objects. Member ids themselves are not checked with isApiId.
                    members.add(arr.optJSONObject(j)?.optString("id") ?: continue)
                }
            }
            out.add(
                NetworkRow(
                    id = id,
                    name = o.optString("display_name"),
                    isOwner = o.optBoolean("is_owner"),
                    out = o.optBoolean("out"),
                    members = members,
                ),
            )
        }
        return out
    }

    /** Creates a network — POST /api/networks.
     * Returns the full reply, including error statuses. */
    fun createNetwork(name: String, username: String): Reply = call(
        "POST", "/api/networks", body = JSONObject()
            .put("name", name)
            .put("username", username),
    )

    /** Asks the server to create an invite for `username` —
     * POST /api/networks/{id}/invites. */
    fun invite(networkId: String, username: String): Reply {
        // An invalid id throws IllegalArgumentException before any request, so only checked ids
        // reach the path.
        require(NetIds.isApiId(networkId))
        return call(
            "POST",
            "/api/networks/$networkId/invites",
            body = JSONObject().put("username", username),
        )
    }

    /** Accepts an invite — POST /api/join. */
    fun join(link: String): Reply = call(
        "POST", "/api/join", body = JSONObject().put("link", link),
    )

    /** GET /api/join — the `state` field of the reply. */
    fun joinState(): String? =
        call("GET", "/api/join").takeIf { it.ok }?.json()?.optString("state")

    /**
     * Finds the General channel of [networkId] in the sync payload, by id.
     * Returns (channelId, canPost) or null if it is not in the sync payload.
     */
    fun generalChannel(networkId: String): Pair<String, Boolean>? {
        // The whole sync payload is fetched again on every call; nothing is cached between
        // lookups.
        val sync = call("GET", "/api/sync", query = "cursor=0")
            .takeIf { it.ok }?.json() ?: return null
        val channels = sync.optJSONArray("channels") ?: return null
        // Prefer the mandatory channel; otherwise fall back to the first open
        // channel of the network.
        var fallback: Pair<String, Boolean>? = null
        for (i in 0 until channels.length()) {
            val c = channels.optJSONObject(i) ?: continue
            if (c.optString("network_id") != networkId) continue
            val id = c.optString("id").takeIf { NetIds.isApiId(it) } ?: continue
            // The first mandatory channel returns at once, even if an open channel came earlier.
            // For example, [open A, mandatory B] gives B.
            if (c.optBoolean("is_mandatory")) return id to c.optBoolean("can_post")
            // Only the first channel of type "O" is kept as the fallback. The result is null when
            // the network has neither kind.
            if (fallback == null && c.optString("type") == "O") {
                fallback = id to c.optBoolean("can_post")
            }
        }
        return fallback
    }

    /** Sends [text] into [channelId] — POST /api/channels/{id}/posts. */
    fun post(channelId: String, text: String): Reply {
        require(NetIds.isApiId(channelId))
        return call(
            "POST",
            "/api/channels/$channelId/posts",
            body = JSONObject().put("message", text),
        )
    }

    /**
     * One history entry; createSeq is 0 when create_seq is missing.
     */
    class PostRow(val id: String, val userId: String, val message: String, val createSeq: Long)

    /**
     * Channel history — one page of GET /api/channels/{id}/history from the
     * newest post, with [limit] kept within 1..100.
     */
    fun history(channelId: String, limit: Int = 100): List<PostRow>? {
        require(NetIds.isApiId(channelId))
        /**
         * before=Long.MAX_VALUE starts the page at the newest post, and limit is clamped (0
         * becomes 1, 500 becomes 100). Only one page is fetched, so older posts are never
         * returned.
         */
        val arr = call(
            "GET",
            "/api/channels/$channelId/history",
            query = "before=${Long.MAX_VALUE}&limit=${limit.coerceIn(1, 100)}",
        ).takeIf { it.ok }?.array() ?: return null
        val out = mutableListOf<PostRow>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                PostRow(
                    o.optString("id"),
                    o.optString("user_id"),
                    o.optString("message"),
                    o.optLong("create_seq"),
                ),
            )
        }
        return out
    }

    /**
     * The messages [peerUserId] posted for one probe phase and test id.
     */
    fun peerMessages(
        channelId: String,
        peerUserId: String,
        phase: Char,
        peerTestId: String,
    ): List<Pair<PostRow, FtMessage>>? {
        // Inherits history's single page of at most 100 posts, so older peer messages are not
        // considered. A failed history call gives null, not an empty list.
        val posts = history(channelId) ?: return null
        return posts.mapNotNull { post ->
            if (post.userId != peerUserId) return@mapNotNull null
            // Peer posts that FtMessage.parse rejects are dropped, and the order follows the
            // history reply.
            val m = FtMessage.parse(post.message) ?: return@mapNotNull null
            if (m.phase != phase || m.testId != peerTestId) return@mapNotNull null
            post to m
        }
    }
}
