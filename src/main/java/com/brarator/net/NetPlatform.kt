/*
 * Holds the replaceable network seams and small shared helpers: OS flags taken from os.name, a
 * monotonic millisecond clock, named daemon thread startup, an exception message fallback and
 * strict uppercase hex conversion.
 */
package com.brarator.net

import java.net.ProtocolFamily
import java.net.StandardProtocolFamily

/** The network seams used by the transport; replaceable at startup. */
object NetPlatform {
    /**
     * Volatile, so a replacement set at startup is seen by threads that read it later without
     * extra locking.
     */
    @Volatile var environment: NetworkEnvironment = JvmNetworkEnvironment()
    @Volatile var sockets: UdpSocketFactory = JvmUdpSocketFactory()

    val INET: ProtocolFamily = StandardProtocolFamily.INET
    val INET6: ProtocolFamily = StandardProtocolFamily.INET6
}

/**
 * A missing os.name gives an empty string, so both flags below come out false.
 */
val osName: String = System.getProperty("os.name")?.lowercase() ?: ""
val isLinux: Boolean = osName.contains("linux")
val isWindows: Boolean = osName.startsWith("windows")

/** Monotonic timestamp in milliseconds. */
fun tickCount64(): Long = System.nanoTime() / 1_000_000L

/** Starts a named daemon thread running [body]. */
fun daemon(name: String, body: () -> Unit): Thread =
    Thread { body() }.also {
        // These are set before start(), because a daemon flag cannot be changed once the thread
        // runs; daemon threads do not keep the JVM alive.
        it.isDaemon = true
        it.name = name
        it.start()
    }

/** Falls back to the type name when the platform left the message blank. */
fun messageOf(e: Throwable): String = e.message ?: e.javaClass.name

/** Uppercase hex: two digits per byte, no separator. */
fun hexUpper(data: ByteArray): String {
    val digits = "0123456789ABCDEF"
    val sb = StringBuilder(data.size * 2)
    for (b in data) {
        // Masking undoes sign extension, so byte -1 becomes 255, whose nibbles 15 and 15 give
        // "FF".
        val v = b.toInt() and 0xFF
        sb.append(digits[v ushr 4]).append(digits[v and 0x0F])
    }
    return sb.toString()
}

/** Strict hex decode: rejects odd lengths and any non-ASCII or non-hex character. */
fun fromHexStrict(text: String): ByteArray {
    require(text.length % 2 == 0) {
        "The input is not a valid hex string as its length is not a multiple of 2."
    }
    return ByteArray(text.length / 2) { i ->
        val hi = Character.digit(text[i * 2], 16)
        val lo = Character.digit(text[i * 2 + 1], 16)
        // Character.digit also accepts non-ASCII Unicode digits, so the 0x7F check limits input to
        // ASCII. For example, "4a" gives hi 4 and lo 10, which makes byte 0x4A.
        require(hi >= 0 && lo >= 0 && text[i * 2] <= '\u007F' && text[i * 2 + 1] <= '\u007F') {
            "The input is not a valid hex string as it contains a non-hex character."
        }
        ((hi shl 4) or lo).toByte()
    }
}
