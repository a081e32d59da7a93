package com.brarator.chat.protocol

import java.util.ArrayList
import java.util.HashMap

/**
 * LoRa bridge utilities.
 *
 * Payloads up to [LORA_MAX] bytes are fragmented here and reassembled into
 * one logical packet by [Reassembler].
 *
 * Fragment wire format: [msgId u16][index u8][total u8][payload], with
 * [FRAG_PAYLOAD] native payload bytes per fragment by default.
 *
 * Message boundaries over the stream: '##' + lowercase hex of the packet +
 * '##' (the hex alphabet excludes '#', so the delimiter cannot appear inside;
 * unmatched trailing bytes are ignored).
 */
object LoRaBridge {
    const val FRAG_PAYLOAD = 1200
    const val PACKET_MAX = 1280
    const val LORA_MAX = 32768

    private const val HDR = 4            // [msgId u16][index u8][total u8]
    private const val HEXCHARS = "0123456789abcdef"

    /** Split [payload] into self-delimited fragments. */
    fun fragment(msgId: Int, payload: ByteArray, fragPayload: Int = FRAG_PAYLOAD): List<ByteArray> {
        require(payload.size <= LORA_MAX) { "payload exceeds LoRa ceiling (${payload.size} > $LORA_MAX)" }
        val total = maxOf(1, (payload.size + fragPayload - 1) / fragPayload)
        require(total <= 255) { "too many fragments" }
        val out = ArrayList<ByteArray>(total)
        for (i in 0 until total) {
            val a = i * fragPayload
            val b = minOf(a + fragPayload, payload.size)
            val f = ByteArray((b - a) + HDR)
            f[0] = (msgId ushr 8).toByte()
            f[1] = msgId.toByte()
            f[2] = i.toByte()
            f[3] = total.toByte()
            payload.copyInto(f, HDR, a, b)
            out.add(f)
        }
        return out
    }

    /** Packet → '##' + lowercase hex + '##' (alphabet excludes '#'). */
    fun hexFrame(bytes: ByteArray): String {
        val sb = StringBuilder(2 + bytes.size * 2 + 2).append("##")
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            sb.append(HEXCHARS[v ushr 4]).append(HEXCHARS[v and 0xF])
        }
        return sb.append("##").toString()
    }

    /** Extract packets from a raw stream: every '##'…'##' whose content is pure hex. */
    fun parseHexFrames(stream: String): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var i = 0
        while (true) {
            val s = stream.indexOf("##", i)
            if (s < 0) break
            val e = stream.indexOf("##", s + 2)
            if (e < 0) break
            val hex = stream.substring(s + 2, e)
            if (hex.isNotEmpty() && hex.length % 2 == 0 && hex.all { it in HEXCHARS }) {
                out.add(ByteArray(hex.length / 2) { k ->
                    ((HEXCHARS.indexOf(hex[k * 2]) shl 4) or HEXCHARS.indexOf(hex[k * 2 + 1])).toByte()
                })
                i = e + 2
            } else {
                i = e
            }
        }
        return out
    }

    /** Rejoin fragments into packets, tolerant of arbitrary reordering and duplicates. */
    class Reassembler {
        private data class Pending(val count: Int, val parts: Array<ByteArray?>)
        private val pending = HashMap<Int, Pending>()
        // the last completed messages, so a late duplicate of one of their fragments is dropped
        private val done = LinkedHashMap<Int, Pending>()

        /** Returns the completed packet, or null while fragments are outstanding. */
        fun offer(fragment: ByteArray): ByteArray? {
            if (fragment.size < HDR) return null
            val msgId = ((fragment[0].toInt() and 0xFF) shl 8) or (fragment[1].toInt() and 0xFF)
            val index = fragment[2].toInt() and 0xFF
            val count = fragment[3].toInt() and 0xFF
            if (count == 0 || index >= count) return null       // malformed fragment
            val part = fragment.copyOfRange(HDR, fragment.size)
            val last = done[msgId]
            if (last != null) { if (last.count == count && part.contentEquals(last.parts[index])) return null; done.remove(msgId) }
            val pending = pending.getOrPut(msgId) { Pending(count, arrayOfNulls(count)) }
            if (pending.count != count) { this.pending.remove(msgId); return null } // count mismatch: drop
            pending.parts[index] = part
            if (pending.parts.any { it == null }) return null
            this.pending.remove(msgId)
            done[msgId] = pending; if (done.size > 64) done.remove(done.keys.first())
            var total = 0
            for (p in pending.parts) total += p!!.size
            val out = ByteArray(total)
            var o = 0
            for (p in pending.parts) { p!!.copyInto(out, o); o += p.size }
            return out
        }
    }
}
