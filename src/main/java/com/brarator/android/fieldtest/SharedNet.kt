/*
 * Carries the peer session for the shared test network. json writes every field, with a missing
 * channel or clock value as JSON null, and parse reads that shape back, rejecting it when a
 * required id fails its check. withChannel copies the session with only the channel changed.
 * offset turns the two clock fields into a ClockMath.Offset only when both were measured.
 */
package com.brarator.android.fieldtest

import org.json.JSONObject

/**
 * The shared test network session: network, channel, user ids, the peer's test id and an
 * optional clock snapshot, with a JSON form and a validating parser.
 */
class SharedNet(
    val networkId: String,
    val networkName: String,
    /** The channel id, or null when not known. */
    val channelId: String?,
    val myUserId: String,
    val peerUserId: String,
    val peerTestId: String,
    // clock snapshot, null when not measured
    val clockOffsetMs: Long?,
    val clockRttMs: Long?,
) {
    /** The clock snapshot as an offset, or null when either part is missing. */
    val offset: ClockMath.Offset?
        get() = if (clockOffsetMs != null && clockRttMs != null) {
            ClockMath.Offset(clockOffsetMs, clockRttMs, 1)
        } else {
            null
        }

    /** Same session with another channel id. */
    fun withChannel(id: String?): SharedNet =
        SharedNet(networkId, networkName, id, myUserId, peerUserId, peerTestId, clockOffsetMs, clockRttMs)

    /**
     * Nulls become JSONObject.NULL, so the keys stay present and parse's isNull checks restore
     * them as null.
     */
    fun json(): JSONObject = JSONObject()
        .put("networkId", networkId)
        .put("networkName", networkName)
        .put("channelId", channelId ?: JSONObject.NULL)
        .put("myUserId", myUserId)
        .put("peerUserId", peerUserId)
        .put("peerTestId", peerTestId)
        .put("clockOffsetMs", clockOffsetMs ?: JSONObject.NULL)
        .put("clockRttMs", clockRttMs ?: JSONObject.NULL)

    companion object {
        /** Parses a snapshot; null when it is missing or a required fact is malformed. */
        fun parse(o: JSONObject?): SharedNet? = runCatching {
            // These returns exit parse itself with null. A missing key or wrong type makes
            // getString or getLong throw, and runCatching turns that into null.
            o ?: return null
            val networkId = o.getString("networkId").takeIf { NetIds.isApiId(it) } ?: return null
            val myUserId = o.getString("myUserId").takeIf { NetIds.isApiId(it) } ?: return null
            val peerUserId = o.getString("peerUserId").takeIf { NetIds.isApiId(it) } ?: return null
            val peerTestId = o.getString("peerTestId").takeIf { Roles.isValid(it) } ?: return null
            // A channel id that is present but fails NetIds.isApiId becomes null rather than
            // rejecting the snapshot. The name is only cut to 64 characters and is not checked.
            SharedNet(
                networkId = networkId,
                networkName = o.optString("networkName").take(64),
                channelId = if (o.isNull("channelId")) null
                else o.getString("channelId").takeIf { NetIds.isApiId(it) },
                myUserId = myUserId,
                peerUserId = peerUserId,
                peerTestId = peerTestId,
                clockOffsetMs = if (o.isNull("clockOffsetMs")) null else o.getLong("clockOffsetMs"),
                clockRttMs = if (o.isNull("clockRttMs")) null else o.getLong("clockRttMs"),
            )
        }.getOrNull()
    }
}
