/*
 * Derives the 16-byte sweep tokens that SweepWire frames, so each peer can compute them on its
 * own. manual orders the two IPv4 addresses with compareUnsigned and hashes them together with the
 * hour bucket, and manualAccepted widens one timestamp into three buckets. invite hashes a secret
 * together with a commitment. Each derivation has its own label, so the two modes give different
 * tokens even for the same input bytes.
 */
package com.brarator.net

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Hashes
import com.brarator.protocol.Params
import java.net.InetAddress

/**
 * The sweep's tokens, derived locally by each peer so no token byte
 * crosses the wire in advance.
 *
 *  • [manual] — manual-IP mode's token. Symmetric over the address pair,
 *    rotating per hour, with ±1-bucket validity at answer time.
 *  • [invite] — bilateral mode's token, derived from a secret and a
 *    commitment.
 *
 * Both use a domain-labelled KDF truncated to 16 bytes.
 */
object SweepToken {
    /** Length of one manual-IP token bucket: one hour. */
    const val BucketMs = 3_600_000L
    const val ManualLabel = "brarator/sweep/v1"
    const val InviteLabel = "brarator/sweep-invite/v1"

    /** Compare two IPv4 addresses as 4-byte strings (unsigned bytewise). */
    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /**
     * The manual-IP token for this pair in one hour bucket. Symmetric: two
     * peers derive the same value from each other's addresses (lower
     * address first) with no exchange.
     */
    fun manual(a: InetAddress, b: InetAddress, hourBucket: Long): ByteArray {
        val x = a.address
        val y = b.address
        require(x.size == 4 && y.size == 4) { "IPv4 only" }
        // Equal addresses take the first branch, and the unsigned comparison puts 200.x after
        // 10.x, which signed bytes would reverse.
        val (lo, hi) = if (compareUnsigned(x, y) <= 0) x to y else y to x
        return Hashes.kdf(ByteUtil.concat(lo, hi, Params.leLong(hourBucket)), ManualLabel, SweepWire.TokenLength)
    }

    /**
     * The tokens a manual-IP sweep accepts: current plus the previous and
     * next bucket, so a sweep running across an hour rollover still matches.
     */
    fun manualAccepted(a: InetAddress, b: InetAddress, nowMs: Long): List<ByteArray> {
        // Example: nowMs 7,300,000 gives bucket 2, so buckets 2, 1 and 3 are accepted in that
        // order; a negative clock is clamped to bucket 0.
        val h = nowMs.coerceAtLeast(0L) / BucketMs
        return listOf(manual(a, b, h), manual(a, b, h - 1), manual(a, b, h + 1))
    }

    /** The invite token: `kdf(secret ‖ commitment)`. */
    fun invite(secret: ByteArray, commitment: ByteArray): ByteArray =
        Hashes.kdf(ByteUtil.concat(secret, commitment), InviteLabel, SweepWire.TokenLength)
}
