/*
 * Splits a byte message into framed pieces and reads them back. Each frame has a 26-byte header of
 * 4 magic bytes, a 16-byte message id and big-endian 16-bit total, index and payload length,
 * followed by the payload. parse checks only the magic and that the declared payload fits, and
 * leaves total and index unchecked.
 */
package com.brarator.net

import kotlin.math.max
import kotlin.math.min

object FrameWire {
    private val Magic = byteArrayOf('D'.code.toByte(), 'C'.code.toByte(), 'H'.code.toByte(), '1'.code.toByte())
    private const val HeaderLength = 26

    class Frame(val msgId: ByteArray, val total: Int, val index: Int, val payload: ByteArray)

    // `msgId` defaults to 16 random bytes; only its first 16 bytes go into the header.
    @JvmOverloads
    fun fragment(logical: ByteArray, maxPayload: Int, msgId: ByteArray = NetRandom.bytes(16)): List<ByteArray> {
        /**
         * Payload room is maxPayload minus the header, at least 1; e.g. 1280 gives 1254, so a
         * 3000-byte message makes 3 frames, the last carrying 492 bytes.
         */
        val chunk = max(1, maxPayload - HeaderLength)
        /**
         * An empty message still yields one frame with length 0.
         */
        val total = max(1, (logical.size + chunk - 1) / chunk)
        val frames = ArrayList<ByteArray>(total)
        for (index in 0 until total) {
            val start = index * chunk
            val length = min(chunk, logical.size - start)
            val frame = ByteArray(HeaderLength + length)
            Magic.copyInto(frame, 0)
            msgId.copyInto(frame, 4, 0, 16)
            frame[20] = (total shr 8).toByte()
            frame[21] = total.toByte()
            frame[22] = (index shr 8).toByte()
            frame[23] = index.toByte()
            frame[24] = (length shr 8).toByte()
            frame[25] = length.toByte()
            logical.copyInto(frame, HeaderLength, start, start + length)
            frames.add(frame)
        }
        return frames
    }

    fun isFrame(data: ByteArray) =
        data.size >= HeaderLength && data[0] == Magic[0] && data[1] == Magic[1] && data[2] == Magic[2] && data[3] == Magic[3]

    fun parse(frame: ByteArray): Frame? {
        if (!isFrame(frame)) return null
        val msgId = frame.copyOfRange(4, 20)
        val total = ((frame[20].toInt() and 0xFF) shl 8) or (frame[21].toInt() and 0xFF)
        val index = ((frame[22].toInt() and 0xFF) shl 8) or (frame[23].toInt() and 0xFF)
        val length = ((frame[24].toInt() and 0xFF) shl 8) or (frame[25].toInt() and 0xFF)
        // Bytes past the declared length are ignored.
        if (frame.size < HeaderLength + length) return null
        return Frame(msgId, total, index, frame.copyOfRange(HeaderLength, HeaderLength + length))
    }
}
