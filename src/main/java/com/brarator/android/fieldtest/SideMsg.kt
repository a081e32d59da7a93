/*
 * Builds and reads side-channel frames. encode and decode handle the frame: a four-byte
 * destination followed by a printable ASCII body of at most MAX_BODY characters. The paired body
 * helpers build and validate the hello, invite, status and time texts carried inside a frame.
 * Builders require what their matching parser checks, and parsers return null instead of throwing
 * on bad input. redact gives reports a comparable fingerprint of an invite link.
 */
package com.brarator.android.fieldtest

import com.brarator.app.InviteLinks
import java.security.MessageDigest
import java.util.Locale

/**
 * The side-channel message format: one frame per message with a capped body.
 *
 * Payload = dest role id (4 bytes, or all zero for broadcast) + printable ASCII body.
 */
object SideMsg {
    const val MAX_BODY = 600

    /** The known status tokens. */
    val STATUSES = setOf("got-invite", "joining", "joined", "failed", "member")

    fun encode(to: String?, body: String): ByteArray {
        require(body.length <= MAX_BODY && body.all { it.code in 0x20..0x7e }) {
            "body must be short printable ASCII"
        }
        // Example: the body "joined" gives a 10-byte payload, with the destination in bytes 0-3
        // and the text from byte 4.
        val payload = ByteArray(4 + body.length)
        to?.let { Roles.idBytes(it).copyInto(payload) }  // broadcast = dest bytes stay all zero
        body.forEachIndexed { i, c -> payload[4 + i] = c.code.toByte() }
        return payload
    }

    class Msg(val to: String?, val body: String)

    fun decode(payload: ByteArray): Msg? {
        /**
         * Accepts 4 to 604 bytes. An empty body is allowed, but a body longer than encode could
         * produce is not.
         */
        if (payload.size !in 4..(4 + MAX_BODY)) return null
        val to = if (payload.copyOfRange(0, 4).all { it == 0.toByte() }) null
        else Roles.idOf(payload, 0)
        val sb = StringBuilder(payload.size - 4)
        for (i in 4 until payload.size) {
            // The mask reads the byte as 0-255, so high bytes fail the printable check instead of
            // turning negative.
            val c = payload[i].toInt() and 0xff
            if (c !in 0x20..0x7e) return null  // body stays printable ASCII
            sb.append(c.toChar())
        }
        return Msg(to, sb.toString())
    }

    /** A hello body is the sender's user id. */
    fun helloBody(userId: String): String {
        require(NetIds.isApiId(userId)); return userId
    }

    fun parseHello(body: String): String? = body.takeIf { NetIds.isApiId(it) }

    /** "<networkId> <invite link>". */
    fun inviteBody(networkId: String, link: String): String {
        require(NetIds.isApiId(networkId) && isInviteLink(link))
        return "$networkId $link"
    }

    fun parseInvite(body: String): Pair<String, String>? {
        val sp = body.indexOf(' ')
        // Only the first space splits the body. An sp of 0 means an empty id, and -1 means there
        // is no space.
        if (sp <= 0) return null
        val networkId = body.substring(0, sp)
        val link = body.substring(sp + 1)
        return if (NetIds.isApiId(networkId) && isInviteLink(link)) networkId to link else null
    }

    /** Structural link check: the invite origin, a 20-200 url-safe id after it, and the
     *  invite parser must accept the link. */
    fun isInviteLink(link: String?): Boolean = link != null && link.length <= 512 &&
        link.startsWith("https://c.join.example/") &&
        link.substring(23).matches(Regex("^[A-Za-z0-9_-]{20,200}\$")) &&
        runCatching {
            InviteLinks.parseInvite(link) != null
        }.getOrDefault(false)

    /** "<token> [networkId]". */
    fun statusBody(token: String, networkId: String? = null): String {
        require(token in STATUSES && (networkId == null || NetIds.isApiId(networkId)))
        return if (networkId == null) token else "$token $networkId"
    }

    fun parseStatus(body: String): Pair<String, String?>? {
        val parts = body.split(' ')
        // An empty body splits into one empty part, which is not a status. Two spaces give three
        // parts and are refused.
        if (parts.size > 2 || parts[0] !in STATUSES) return null
        val networkId = parts.getOrNull(1)
        if (networkId != null && !NetIds.isApiId(networkId)) return null
        return parts[0] to networkId
    }

    /** A time body is a wall clock in ms as decimal digits. */
    fun timeBody(wallMs: Long): String = wallMs.toString()

    /**
     * At most 15 digits are allowed, so toLong cannot overflow. A sign or an empty body yields
     * null.
     */
    fun parseTime(body: String): Long? =
        if (body.length in 1..15 && body.all { it in '0'..'9' }) body.toLong() else null

    /**
     * A redacted witness of a link for reports: length plus the sha256 prefix, so two captures of
     * the same link match and two different links do not, while the link itself is not shown.
     */
    fun redact(link: String): String {
        // Only the first 4 digest bytes are kept, written as 8 hex digits.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(link.toByteArray(Charsets.UTF_8))
            .take(4).joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
        return "link of ${link.length} characters, sha256 $hash..."
    }

}
