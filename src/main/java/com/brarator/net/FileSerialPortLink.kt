/*
 * Bridges a serial device file to text I/O, with one read-write handle's descriptor backing both
 * an input and an output stream. A background loop keeps reading into a shared text buffer, which
 * readExisting hands out and empties, while write sends text straight to the device. Both
 * directions are ASCII-only, and any other byte or char becomes '?'. close clears the open flag
 * before closing the file, so the reader loop stops instead of retrying.
 */
package com.brarator.net

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

// Serial port link over a device file opened with RandomAccessFile. No baud/line-config control.
class FileSerialPortLink(device: String) : SerialPortLink {
    private val file = RandomAccessFile(device, "rw")
    private val input = FileInputStream(file.fd)
    private val output = FileOutputStream(file.fd)
    private val received = StringBuilder()
    @Volatile private var open = true

    // Drains the read fd continuously so unread bytes don't stall the kernel TTY buffer. Init order matters: `open` above.
    init {
        daemon("lora-serial-io") {
            val buffer = ByteArray(4096)
            while (open) {
                // A read error is treated like end of stream (-1), so it goes either to the closed
                // check or to the 25 ms retry.
                val count = try { input.read(buffer) } catch (_: IOException) { -1 }
                if (count >= 0) {
                    synchronized(received) {
                        for (i in 0 until count) {
                            val b = buffer[i].toInt() and 0xFF
                            received.append(if (b < 0x80) b.toChar() else '?')
                        }
                    }
                } else if (!open) {
                    break
                } else {
                    try { Thread.sleep(25) } catch (_: InterruptedException) { break }
                }
            }
        }
    }

    override val isOpen get() = open

    override fun readExisting(): String {
        if (!open) throw IOException("The port is closed.")
        // The copy and the clear happen under one lock, so each byte the reader appends lands in
        // exactly one result.
        synchronized(received) { return received.toString().also { received.setLength(0) } }
    }

    override fun write(text: String) {
        if (!open) throw IOException("The port is closed.")
        // A char such as 'é' (code 233) is sent as the single byte of '?'.
        val payload = ByteArray(text.length) { i -> if (text[i].code < 0x80) text[i].code.toByte() else '?'.code.toByte() }
        synchronized(output) {
            output.write(payload)
            output.flush()
        }
    }

    override fun close() {
        open = false
        file.close()
    }

    companion object {
        val opener = SerialPortOpener { device, _ -> FileSerialPortLink(device) }
    }
}
