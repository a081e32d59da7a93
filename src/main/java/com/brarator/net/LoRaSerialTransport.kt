/*
 * Carries mesh packets over a serial LoRa link. frames splits a type-prefixed packet into hex-text
 * fragments, each with a four-byte header of message id, index and total, and sendFramed writes
 * them in order. A daemon thread started by start polls the port and cuts complete ##...## frames
 * out of a text buffer. It hands each frame to handleFragment, which collects fragments per
 * message id and passes the reassembled bytes to onMessage. stop clears running so the loop exits,
 * then closes the port.
 */
package com.brarator.net

/**
 * LoRaSerialTransport. Talks to a LoRa radio over serial, framing every packet as text:
 * `##` + uppercase hex + `##`, with a 4-byte fragmentation header inside the hex.
 */
class LoRaSerialTransport(
    private val onMessage: (ByteArray) -> Unit,
    private val log: (String) -> Unit,
    private val opener: SerialPortOpener = FileSerialPortLink.opener,
) : AutoCloseable {
    @Volatile private var port: SerialPortLink? = null
    private var readThread: Thread? = null
    @Volatile private var running = false

    /**
     * Holds partial messages keyed by message id, with one slot per fragment. Insertion order lets
     * the oldest entry be evicted first.
     */
    private val pending = LinkedHashMap<Int, Array<ByteArray?>>()
    /** The last completed messages by id, so a late copy of one of their fragments is dropped. */
    private val done = LinkedHashMap<Int, Array<ByteArray?>>()
    private var nextMsgId = 1

    val isOpen: Boolean get() = port?.isOpen == true

    fun start(device: String, baudRate: Int) {
        // A repeated start while running is ignored.
        if (running) return
        try {
            port = opener.open(device, baudRate)
            // running is set only after the open succeeds, so a failed open leaves the transport
            // stopped.
            running = true
            readThread = daemon("lora-serial") { readLoop() }
            log("[LoRa] opened $device at $baudRate")
        } catch (e: Exception) {
            log("[LoRa] could not open $device: ${messageOf(e)}")
            port = null
        }
    }

    fun stop() {
        running = false
        try {
            port?.close()
        } catch (e: Exception) {
        }
        val t = readThread
        readThread = null
        if (t != null && t !== Thread.currentThread()) {
            try {
                t.join()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        port = null
    }

    override fun close() = stop()

    private fun readLoop() {
        var buffer = ""
        while (running) {
            try {
                val chunk = port!!.readExisting()
                // An empty chunk counts as no data, and the 25 ms sleep keeps the loop from
                // spinning.
                if (chunk.isEmpty()) {
                    Thread.sleep(25)
                    continue
                }
                buffer += chunk
                var start = buffer.indexOf("##")
                while (start >= 0) {
                    val end = buffer.indexOf("##", start + 2)
                    if (end < 0) break
                    val hex = buffer.substring(start + 2, end)
                    // An empty or non-hex frame keeps its closing marker, which may open the next frame.
                    if (hex.isEmpty() || runCatching { fromHexStrict(hex.trim()) }.isFailure) {
                        buffer = buffer.substring(end)
                        start = 0
                        continue
                    }
                    // Each pass drops everything up to and including the closing marker, so a
                    // trailing partial frame waits in buffer for the next chunk.
                    buffer = buffer.substring(end + 2)
                    handleFragment(hex)
                    start = buffer.indexOf("##")
                }
                if (buffer.length > 131072) buffer = "" // hard reset so serial garbage can't grow the buffer without bound
            } catch (e: Exception) {
                // Errors are swallowed, including the null port after stop. The loop backs off for
                // 100 ms and then rechecks running.
                if (running) {
                    try {
                        Thread.sleep(100)
                    } catch (e1: InterruptedException) {
                    }
                }
            }
        }
    }

    internal fun handleFragment(hex: String) {
        // Malformed hex drops the fragment silently.
        val raw = try { fromHexStrict(hex.trim()) } catch (e: IllegalArgumentException) { return }
        if (raw.size < HeaderLength) return
        // Example header: 00 07 01 03 is fragment 1 of 3 for message 7, with the id read
        // big-endian.
        val msgId = ((raw[0].toInt() and 0xFF) shl 8) or (raw[1].toInt() and 0xFF)
        val idx = raw[2].toInt() and 0xFF
        val total = raw[3].toInt() and 0xFF
        // MaxFragments is 28, which is (32768 + 1199) / 1200.
        if (total == 0 || idx >= total || total > MaxFragments) return
        if (raw.size - HeaderLength > FragPayload) return
        val part = raw.copyOfRange(HeaderLength, raw.size)
        // A fragment that differs from the completed message's under this id starts a new message.
        val last = done[msgId]
        if (last != null) { if (last.size == total && part.contentEquals(last[idx])) return; done.remove(msgId) }

        // At 64 pending messages, a new id evicts the oldest inserted one.
        if (msgId !in pending && pending.size >= MaxPending) {
            pending.remove(pending.keys.iterator().next())
        }
        // If a fragment announces a different total than the stored array, the partial message is
        // replaced with a fresh array of the new size.
        val slots = pending.getOrPut(msgId) { arrayOfNulls(total) }.takeIf { it.size == total }
            ?: arrayOfNulls<ByteArray>(total).also { pending[msgId] = it }
        slots[idx] = part

        if (slots.all { it != null }) {
            pending.remove(msgId)
            done[msgId] = slots
            if (done.size > MaxPending) done.remove(done.keys.iterator().next())
            val size = slots.sumOf { it!!.size }
            // A reassembled message can reach 28 × 1200 = 33,600 bytes, which is above LoRaMax, so
            // the size is checked again.
            if (size > LoRaMax) return
            val out = ByteArray(size)
            var off = 0
            for (part in slots) { part!!.copyInto(out, off); off += part.size }
            onMessage(out)
        }
    }

    /** Send one framed mesh packet: [type][payload], fragmented if needed. Drops if the port is closed. */
    fun sendFramed(type: Byte, payload: ByteArray) {
        if (!isOpen) return
        val frames = frames(type, payload) ?: return
        for (frame in frames) {
            try {
                // A failed write abandons the remaining fragments of this message.
                port!!.write(frame)
            } catch (e: Exception) {
                log("[LoRa] write failed: ${messageOf(e)}")
                return
            }
        }
    }

    /** Builds the `##hex##` text frames for [type] + [payload], or null if the packet can't be sent. */
    internal fun frames(type: Byte, payload: ByteArray): List<String>? {
        val framed = byteArrayOf(type) + payload
        if (framed.size > LoRaMax) {
            log("[LoRa] payload exceeds the 32KB ceiling; not sending.")
            return null
        }
        val msgId = nextMsgId
        // The id wraps from 65535 to 0, because 65536 and 0xFFFF is 0.
        nextMsgId = (nextMsgId + 1) and 0xFFFF
        // Example: a 2,500-byte framed packet gives (2500 + 1199) / 1200 = 3 fragments of 1200,
        // 1200 and 100 bytes. An empty payload still yields one fragment holding the type byte.
        val total = maxOf(1, (framed.size + FragPayload - 1) / FragPayload)
        if (total > 255) return null
        val output = ArrayList<String>(total)
        for (idx in 0 until total) {
            val start = idx * FragPayload
            val end = minOf(start + FragPayload, framed.size)
            val frag = ByteArray(end - start + HeaderLength)
            frag[0] = (msgId shr 8).toByte()
            frag[1] = msgId.toByte()
            frag[2] = idx.toByte()
            frag[3] = total.toByte()
            System.arraycopy(framed, start, frag, HeaderLength, end - start)
            output.add("##" + hexUpper(frag) + "##")
        }
        return output
    }

    companion object {
        const val LoRaMax = 32 * 1024
        const val PacketMax = 1280
        private const val HeaderLength = 4
        const val FragPayload = 1200
        private const val MaxFragments = (LoRaMax + FragPayload - 1) / FragPayload
        private const val MaxPending = 64
    }
}
