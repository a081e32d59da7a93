/*
 * Splits one frame into chunks that each fit a size limit, and rebuilds the frame on the receiving
 * side. Each chunk starts with three bytes: frame id, chunk index and chunk count. The Reassembler
 * accepts chunks strictly in order from index 0. Any mismatch drops the partial frame, and a
 * completed frame is returned once its last chunk arrives.
 */
package com.brarator.android.fieldtest

import java.io.ByteArrayOutputStream

/**
 * Splits frames into self-describing chunks and reassembles them in order;
 * reassembly has no dedup/window state — just an in-progress buffer restarted
 * at each chunk index 0.
 */
internal object PipeFrames {
    /**
     * Bytes for frame id, chunk index and chunk count.
     */
    const val HEADER = 3

    // Largest frame and chunk count a split may produce.
    const val MAX_FRAME = 1400
    const val MAX_COUNT = 90

    /** Split [frame] into self-describing chunks sized for [maxValue], 3-byte header included. */
    fun split(id: Int, frame: ByteArray, maxValue: Int): List<ByteArray> {
        // Example: maxValue 23 gives 20-byte payloads, so a 45-byte frame becomes 3 chunks
        // carrying 20, 20 and 5 bytes.
        val chunk = (maxValue - HEADER).coerceAtLeast(1)
        val count = maxOf(1, (frame.size + chunk - 1) / chunk)
        // Enforce the bounds here, not by convention.
        require(frame.size <= MAX_FRAME && count <= MAX_COUNT) {
            "frame too large for this MTU"
        }
        return (0 until count).map { i ->
            val part = frame.copyOfRange(i * chunk, minOf(frame.size, (i + 1) * chunk))
            // Each header field is stored as one byte. The id keeps only its low 8 bits, and index
            // and count fit because count is at most 90.
            byteArrayOf(id.toByte(), i.toByte(), count.toByte()) + part
        }
    }

    class Reassembler {
        /**
         * -1 means no frame is in progress, so any chunk other than index 0 is rejected.
         */
        private var id = -1
        private var count = 0
        private var next = 0
        private var buffer = ByteArrayOutputStream()

        @Synchronized
        fun add(value: ByteArray?): ByteArray? {
            // Chunks larger than 600 bytes are rejected before the header is read.
            if (value == null || value.size <= HEADER || value.size > 600) {
                return null
            }
            val frameId = value[0].toInt() and 0xFF
            val index = value[1].toInt() and 0xFF
            val total = value[2].toInt() and 0xFF
            if (total == 0 || total > MAX_COUNT || index >= total) return null
            // Index 0 always starts a new frame and throws away any partial one.
            if (index == 0) {
                id = frameId; count = total; next = 0
                buffer = ByteArrayOutputStream()
            } else if (frameId != id || total != count || index != next) {
                id = -1
                return null
            }
            // Bound on the actual accumulated bytes, whatever count the sender claims.
            if (buffer.size() + value.size - HEADER > MAX_FRAME) { id = -1; return null }
            buffer.write(value, HEADER, value.size - HEADER)
            next = index + 1
            if (next < count) return null
            val out = buffer.toByteArray()
            // Reset after completion so that a duplicate final chunk cannot extend or re-emit the
            // frame.
            id = -1
            return out
        }
    }
}
