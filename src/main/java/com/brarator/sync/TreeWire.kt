/*
 * Writes and reads tree messages. The op byte alone decides which fields follow, so encode and
 * decode must branch on op the same way. Decline's alternatives are capped at four on both sides:
 * encode drops the extras and decode rejects them.
 */
package com.brarator.sync

import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter

/**
 * Wire codecs for the tree message:
 * op(u8) flags(u8) [network(32), all ops but Info] ([alternatives count(u8), hashes(32)] — Decline
 * only; the count is clamped to 4).
 */
object TreeWire {
    const val OpInfo = 0
    const val OpAsk = 1
    const val OpAccept = 2
    const val OpDecline = 3
    const val OpLeave = 4
    const val OpAskUrgent = 5
    const val MaxAlternatives = 4

    fun encode(op: Int, flags: Int, network: ByteArray?, alternatives: List<ByteArray>? = null): ByteArray {
        val w = WireWriter().u8(op).u8(flags)
        if (op != OpInfo) {
            w.bytes(requireNotNull(network) { "network" })
        }
        if (op == OpDecline) {
            // A null alternatives list gives a count of 0, so the loop and its non-null assertion
            // never run. Six alternatives send a count byte of 4 followed by four hashes.
            val count = minOf(alternatives?.size ?: 0, MaxAlternatives)
            w.u8(count)
            for (i in 0 until count) {
                w.bytes(alternatives!![i])
            }
        }
        return w.toByteArray()
    }

    fun decode(bytes: ByteArray): TreeMessage {
        val r = WireReader(bytes)
        val op = r.u8()
        val flags = r.u8()
        require(op <= OpAskUrgent) { "unknown tree op" }
        val network = if (op == OpInfo) null else r.bytes(32)
        val alternatives = ArrayList<ByteArray>()
        if (op == OpDecline) {
            val count = r.u8()
            require(count <= MaxAlternatives) { "too many alternatives" }
            for (i in 0 until count) {
                alternatives.add(r.bytes(32))
            }
        }
        return TreeMessage(op, flags, network, alternatives)
    }
}
