/*
 * Packs the TipReceipts of one network into bundles and reads them back. encode sorts the
 * receipts, then appends entries to a WireWriter that starts with the network hash, closing a
 * bundle once the next entry would pass 1200 bytes or MaxEntries entries. Each entry is the
 * signer, a uvarint timestamp, a uvarint tip count plus one (or 0 to repeat the previous entry's
 * tips), the tips, then the length-prefixed signature. decode walks one bundle in that order,
 * carrying the previous tips forward.
 */
package com.brarator.sync

import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.hex

/**
 * Wire framing that packs [TipReceipt]s of one network into bundles:
 *
 * - **Tip dedup** — an entry whose tips equal the previous entry's sends 0.
 *   `tipCount == 0` means "repeat previous".
 * - **Shared network** — one 32-byte network hash heads the bundle instead
 *   of stamping every entry with it.
 * - **Bounded bundles** — at most 1200 bytes and [MaxEntries] entries each.
 */
object ReceiptBundle {
    const val MaxEntries = 64

    fun encode(network: ByteArray, receipts: List<TipReceipt>): List<ByteArray> {
        // Canonical order groups equal tips so repeats deduplicate and the
        // same set always encodes to the same bytes.
        val sorted = receipts.sortedWith(compareBy(
            { it.tips.joinToString("") { t -> hex(t) } },
            { hex(it.signer) },
        ))
        val bundles = mutableListOf<ByteArray>()
        var w: WireWriter? = null
        var size = 0
        var count = 0
        var prevTips: List<ByteArray>? = null
        for (r in sorted) {
            // dedupe compares with the previous receipt in sorted order, even across a bundle
            // break; the block below undoes it when a new bundle starts.
            val dedupe = prevTips != null && sameTips(prevTips, r.tips)
            var body = encodeEntry(r, dedupe)
            // size holds the 32-byte network plus every entry written so far: at size 1190, a
            // 20-byte entry gives 1210 > 1200, so the bundle is closed first.
            if (w != null && (size + body.size > 1200 || count >= MaxEntries)) {
                bundles.add(w.toByteArray()); w = null
            }
            if (w == null) {
                w = WireWriter().bytes(network)
                size = 32; count = 0
                // decode starts each bundle with no previous tips, so a repeat marker here would
                // be rejected.
                body = encodeEntry(r, dedupe = false) // first entry of a bundle carries its tips
            }
            // Each bundle opens with the shared network hash.
            w.bytes(body)
            size += body.size; count++
            prevTips = r.tips
        }
        if (w != null) bundles.add(w.toByteArray())
        return bundles
    }

    private fun encodeEntry(r: TipReceipt, dedupe: Boolean): ByteArray {
        // signer 32, timestamp, tip count + 1 (0 = repeat) and tips, signature
        val sw = WireWriter().bytes(r.signer).uvarint(r.timestamp)
        // Two tips encode as uvarint 3, keeping 0 free as the repeat marker.
        if (dedupe) sw.uvarint(0) // same tips as previous entry
        else { sw.uvarint((1 + r.tips.size).toLong()).apply { for (t in r.tips) bytes(t) } }
        return sw.lenBytes(r.signature).toByteArray()
    }

    private fun sameTips(a: List<ByteArray>, b: List<ByteArray>): Boolean =
        a.size == b.size && a.indices.all { a[it].contentEquals(b[it]) }

    fun decode(bytes: ByteArray): List<TipReceipt> {
        val r = WireReader(bytes)
        val network = r.bytes(32)
        val out = mutableListOf<TipReceipt>()
        var prevTips: List<ByteArray>? = null
        while (r.remaining > 0) {
            // Bounded so malformed input cannot allocate without limit.
            require(out.size < MaxEntries) { "too many receipts in one bundle" }
            val signer = r.bytes(32)
            val timestamp = r.uvarint()
            val tcount = r.uvarint()
            val tips = if (tcount == 0L) {
                // A repeat marker reuses the same tips list object as the previous receipt.
                prevTips ?: throw IllegalArgumentException("first entry cannot repeat tips")
            } else {
                require(tcount >= 1) { "bad tip count" }
                val remainingTips = tcount - 1
                // Each tip needs 32 bytes, so a count larger than the remaining bytes allow is
                // rejected before any list is built.
                require(remainingTips <= r.remaining / 32) { "bad tip count" }
                (0 until remainingTips.toInt()).map { r.bytes(32) }
            }
            val sig = r.lenBytes()
            out.add(TipReceipt(signer, network, timestamp, tips, sig))
            prevTips = tips
        }
        return out
    }
}
