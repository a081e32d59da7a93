/*
 * Holds one soak run's schedule, peer identity, mode and completion flags as an immutable value.
 * json() writes every field under fixed keys, with absent values stored as JSON null, and parse()
 * reads that text back, so the two must agree on key names such as "start", "end" and "stoppedAt".
 * parse() rejects the whole state only for bad JSON or a bad start, end or testId. A malformed
 * optional field becomes null instead. finish() returns a finished copy rather than changing this
 * one.
 */
package com.brarator.android.fieldtest

import org.json.JSONObject

/**
 * One soak run's state, serialised to and from a single JSON object.
 */
class SoakState(
    val startMs: Long,
    val endMs: Long,
    val testId: String,
    val peerId: String?,
    val peerIp: String?,
    val finished: Boolean,
    val finishedEarly: Boolean,
    val channelId: String? = null,
    val peerUserId: String? = null,
    val clockOffsetMs: Long? = null,
    val mode: String = "lan",
    val p2pNote: String? = null,
    val stoppedAtMs: Long? = null,
) {
    val p2p: Boolean get() = mode == "p2p"

    /**
     * This is null when there is no peerId; otherwise testId and peerId decide it.
     */
    val initiator: Boolean? get() = peerId?.let { Roles.isInitiator(testId, it) }

    /**
     * The window is half-open, so with start 1000 and end 2000, now=1999 is active and now=2000 is
     * not.
     */
    fun active(now: Long): Boolean = !finished && now in startMs until endMs

    fun json(): String = JSONObject()
        .put("start", startMs).put("end", endMs).put("testId", testId)
        .put("peerId", peerId ?: JSONObject.NULL)
        .put("peerIp", peerIp ?: JSONObject.NULL)
        .put("finished", finished).put("finishedEarly", finishedEarly)
        .put("channelId", channelId ?: JSONObject.NULL)
        .put("peerUserId", peerUserId ?: JSONObject.NULL)
        .put("clockOffsetMs", clockOffsetMs ?: JSONObject.NULL)
        .put("mode", mode)
        .put("p2pNote", p2pNote ?: JSONObject.NULL)
        .put("stoppedAt", stoppedAtMs ?: JSONObject.NULL)
        .toString()

    /**
     * Only an early finish records the stop time; a normal finish sets stoppedAtMs to null even if
     * it was already set.
     */
    fun finish(early: Boolean, now: Long = System.currentTimeMillis()): SoakState =
        SoakState(startMs, endMs, testId, peerId, peerIp, true, early, channelId,
            peerUserId, clockOffsetMs, mode, p2pNote, if (early) now else null)

    companion object {
        // Any exception, such as a missing start or a non-numeric value, makes this return null. A
        // mode other than "p2p" falls back to "lan", and a p2pNote is cut to 300 characters, with
        // an empty note becoming null.
        fun parse(text: String): SoakState? = runCatching {
            val o = JSONObject(text)
            SoakState(
                startMs = o.getLong("start"), endMs = o.getLong("end"),
                // an invalid testId rejects the whole state
                testId = o.getString("testId").takeIf { Roles.isValid(it) } ?: return null,
                peerId = if (o.isNull("peerId")) null
                else o.optString("peerId").takeIf { Roles.isValid(it) },
                peerIp = if (o.isNull("peerIp")) null
                else o.optString("peerIp").takeIf { Net.isIpv4Literal(it) },
                finished = o.optBoolean("finished"),
                finishedEarly = o.optBoolean("finishedEarly"),
                channelId = if (o.isNull("channelId")) null
                else o.optString("channelId").takeIf { NetIds.isApiId(it) },
                peerUserId = if (o.isNull("peerUserId")) null
                else o.optString("peerUserId").takeIf { NetIds.isApiId(it) },
                clockOffsetMs = if (o.has("clockOffsetMs") && !o.isNull("clockOffsetMs"))
                    o.getLong("clockOffsetMs") else null,
                mode = if (o.optString("mode") == "p2p") "p2p" else "lan",
                p2pNote = if (o.isNull("p2pNote")) null
                else o.optString("p2pNote").take(300).takeIf { it.isNotEmpty() },
                stoppedAtMs = if (o.has("stoppedAt") && !o.isNull("stoppedAt"))
                    o.getLong("stoppedAt") else null,
            )
        }.getOrNull()
    }
}
