/*
 * Holds one signed tip list and converts it to and from bytes. signedContent builds the bytes that
 * are verified: a domain tag followed by the fields encode writes, without the signature. Changing
 * the tag or the field order therefore invalidates every existing signature. decode reads the
 * fields back in encode's order. covers tests whether a frontier is a subset of the tips by
 * comparing hashes in hex form.
 */
package com.brarator.sync

import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.hex

/** A frontier receipt: a signer's signed list of tips for a network. The wire format is
 *  `signer(32)|net(32)|timestamp(uvarint)|count(uvarint)|tips(32 each)|signature lenBytes`.
 */
class TipReceipt(
    val signer: ByteArray,
    val net: ByteArray,
    val timestamp: Long,
    val tips: List<ByteArray>,
    val signature: ByteArray,
) {
    /** True iff every hash in [frontier] is listed among this receipt's tips (an empty frontier is
     *  always covered).
     */
    fun covers(frontier: Collection<ByteArray>): Boolean =
        frontier.isEmpty() || frontier.all { hex(it) in tips.mapTo(HashSet()) { t -> hex(t) } }

    companion object {
        /** The bytes a signer signs: domain tag, signer, net, timestamp, tip count, then the tips
         *  in the receipt's own order. Order-sensitive: the signature is over the bytes as given,
         *  so decoders must not re-sort. */
        fun signedContent(signer: ByteArray, net: ByteArray, timestamp: Long, tips: List<ByteArray>): ByteArray {
            val w = WireWriter()
                .bytes("brarator/receipt/v1".toByteArray(Charsets.US_ASCII)).bytes(signer).bytes(net)
                .uvarint(timestamp).uvarint(tips.size.toLong())
            for (tip in tips) {
                w.bytes(tip)
            }
            return w.toByteArray()
        }

        fun encode(receipt: TipReceipt): ByteArray {
            val w = WireWriter().bytes(receipt.signer).bytes(receipt.net).uvarint(receipt.timestamp)
                .uvarint(receipt.tips.size.toLong())
            for (tip in receipt.tips) {
                w.bytes(tip)
            }
            w.lenBytes(receipt.signature)
            return w.toByteArray()
        }

        fun decode(bytes: ByteArray): TipReceipt {
            val r = WireReader(bytes)
            val signer = r.bytes(32)
            val net = r.bytes(32)
            val timestamp = r.uvarint()
            val count = r.uvarint()
            // Count is bounded by the bytes left before the list is allocated, so a forged count
            // cannot reserve a huge list. For example, with 100 bytes remaining at most 3 tips are
            // allowed.
            require(count >= 0 && count <= r.remaining / 32) { "bad tip count" }
            val tips = ArrayList<ByteArray>(count.toInt())
            for (i in 0 until count.toInt()) {
                tips.add(r.bytes(32))
            }
            return TipReceipt(signer, net, timestamp, tips, r.lenBytes())
        }
    }
}
