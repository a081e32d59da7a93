/*
 * Derives 16-byte recall tags with a KDF over a network key, a target user hash and an hour bucket
 * number, under a fixed label. expected builds a device's receiving set across the previous,
 * current and next buckets for every key given. receiverKeys and senderKeys choose keys from (key,
 * stored-at) lists.
 */
package com.brarator.net

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Hashes
import com.brarator.protocol.Params

/**
 * Recall probe tags. A tag is derived from a network key, a target user hash and an hour
 * bucket, so it is network-bound and expires with the hour bucket.
 */
object RecallTag {
    const val Label = "brarator/recall/v1"
    const val BucketMs = 3_600_000L // one hour

    /**
     * Derive the recall tag for a target user in an hour bucket under a network key.
     */
    fun derive(networkKey: ByteArray, targetUserHash: ByteArray, hourBucket: Long): ByteArray =
        Hashes.kdf(ByteUtil.concat(networkKey, targetUserHash, Params.leLong(hourBucket)), Label, 16)

    /**
     * Negative times clamp to bucket 0. Example: 7,200,000 ms gives bucket 2.
     */
    fun hour(nowMs: Long): Long = maxOf(0L, nowMs) / BucketMs

    /**
     * Tags for [myUserHash] under each key, for the previous, current and next hour buckets.
     */
    fun expected(myUserHash: ByteArray, keys: Iterable<ByteArray>, nowMs: Long): List<ByteArray> {
        val h = hour(nowMs)
        val out = ArrayList<ByteArray>()
        // Three tags per key, in key order. Two keys at bucket 5 give tags for buckets 4, 5 and 6
        // under each key, six in all, so a tag derived in an adjacent hour still matches.
        for (nk in keys) for (b in (h - 1)..(h + 1)) out.add(derive(nk, myUserHash, b))
        return out
    }

    /**
     * The first two keys of [keys].
     */
    fun receiverKeys(keys: List<Pair<ByteArray, Long>>): List<ByteArray> =
        keys.take(2).map { it.first }

    /**
     * The first key; when it was stored after [lastContactAt], also the first later key
     * stored at or before [lastContactAt].
     */
    fun senderKeys(
        keys: List<Pair<ByteArray, Long>>,
        lastContactAt: Long,
    ): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        if (keys.isEmpty()) return out
        out.add(keys[0].first)
        // Example: for keys [(A,500),(B,300),(C,100)] and lastContactAt 400, the result is A then
        // B. With lastContactAt 600, it is only A.
        if (keys[0].second > lastContactAt) {
            for ((k, t) in keys.drop(1)) {
                if (t <= lastContactAt) {
                    out.add(k)
                    break
                }
            }
        }
        return out
    }
}
