/*
 * Rebuilds payloads split by Wire.fragment. Frames are grouped by their 16-byte msgId in one map
 * shared across peers. When every index from 0 to total-1 has arrived, the chunks are joined in
 * index order and passed to onComplete with the first sender's id. Each offer also drops groups
 * that have been idle for over 30 seconds.
 */
package com.brarator.chat.dagchat.net

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class Reassembler(private val onComplete: (String, ByteArray, ByteArray) -> Unit) {

    private class Partial(val total: Int, val msgId: ByteArray, val peerId: String) {
        val chunks = HashMap<Int, ByteArray>()
        var received = 0
        var lastSeen = System.currentTimeMillis()
    }

    private val partials = ConcurrentHashMap<String, Partial>()

    fun offer(peerId: String, frame: ByteArray) {
        if (!Wire.isDagFrame(frame)) return
        val buf = ByteBuffer.wrap(frame)
        // Skips the 4 magic bytes already checked by isDagFrame.
        buf.position(4)
        val msgId = ByteArray(16).also { buf.get(it) }
        val total = buf.short.toInt() and 0xFFFF
        val index = buf.short.toInt() and 0xFFFF
        val len = buf.short.toInt() and 0xFFFF
        // 26 is the header size, so a frame claiming more chunk bytes than it carries is dropped.
        if (total <= 0 || index >= total || 26 + len > frame.size) return

        val payload = ByteArray(len); if (len > 0) buf.get(payload)
        val key = msgId.hex()
        val p = partials.getOrPut(key) { Partial(total, msgId, peerId) }
        // A frame whose total disagrees with the first frame seen for that msgId is ignored.
        if (p.total != total) return
        // A repeated index keeps the first copy and is not counted twice.
        if (p.chunks[index] == null) { p.chunks[index] = payload; p.received++ }
        p.lastSeen = System.currentTimeMillis()

        if (p.received == p.total) {
            partials.remove(key)
            val out = ByteBuffer.allocate(p.chunks.values.sumOf { it.size })
            for (i in 0 until p.total) out.put(p.chunks.getValue(i))
            onComplete(p.peerId, out.array(), p.msgId)
        }
        sweep()
    }

    private fun sweep() {
        val cutoff = System.currentTimeMillis() - 30_000
        partials.entries.removeIf { it.value.lastSeen < cutoff }
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
