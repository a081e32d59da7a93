package com.brarator.chat.dagchat.net

import java.nio.ByteBuffer
import java.security.SecureRandom
import kotlin.math.max
import kotlin.math.min

/**
 * Frame format. Transports move frames; a logical payload is fragmented into
 * frames and reassembled on the receiving side.
 *
 * Frame:  [magic "DCH1" 4] [msgId 16] [total u16] [index u16] [len u16] [chunk...]
 */
object Wire {
    val MAGIC = byteArrayOf('D'.code.toByte(), 'C'.code.toByte(), 'H'.code.toByte(), '1'.code.toByte())
    const val HEADER = 4 + 16 + 2 + 2 + 2  // 26

    private val rng = SecureRandom()

    /** Split [logical] into frames, each carrying at most maxPayload chunk bytes after the header. */
    fun fragment(logical: ByteArray, maxPayload: Int): List<ByteArray> {
        require(maxPayload > 0)
        val msgId = ByteArray(16).also { rng.nextBytes(it) }
        val total = max(1, ((logical.size + maxPayload - 1) / maxPayload))
        val frames = ArrayList<ByteArray>(total)
        for (i in 0 until total) {
            val start = i * maxPayload
            val len = min(maxPayload, logical.size - start)
            val buf = ByteBuffer.allocate(HEADER + len)
            buf.put(MAGIC)
            buf.put(msgId)
            buf.putShort(total.toShort())
            buf.putShort(i.toShort())
            buf.putShort(len.toShort())
            if (len > 0) buf.put(logical, start, len)
            frames.add(buf.array())
        }
        return frames
    }

    fun isDagFrame(b: ByteArray): Boolean =
        b.size >= HEADER && b[0] == MAGIC[0] && b[1] == MAGIC[1] && b[2] == MAGIC[2] && b[3] == MAGIC[3]
}
