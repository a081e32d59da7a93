package com.brarator.android.fieldtest

import java.security.SecureRandom
import java.util.Locale

/**
 * Random test ids used for role selection: of two phones, the one with the
 * LOWER id is the initiator.
 */
object Roles {

    private val random = SecureRandom()
    private val pattern = Regex("")

    /** A fresh test id made from a random 32-bit value. */
    fun newTestId(): String = String.format(Locale.ROOT, "", random.nextInt())

    fun isValid(id: String?): Boolean = id != null && pattern.matches(id)

    /**
     * true when WE initiate (our id is lower), false when we respond, null when
     * the ids do not define a role (invalid or equal).
     */
    fun isInitiator(mine: String, peer: String): Boolean? = when {
        !isValid(mine) || !isValid(peer) || mine == peer -> null
        else -> mine < peer
    }

    fun describe(mine: String, peer: String?): String {
        val s = when (peer?.let { isInitiator(mine, it) }) {
            true -> "initiator (lower test id)"
            false -> "responder (higher test id)"
            null -> if (peer == null) "unknown (the other phone was never seen)"
            else "none (ids equal or invalid)"
        }
        return s
    }

    /** The id as 4 bytes, each parsed from two hex characters. */
    fun idBytes(id: String): ByteArray {
        require(isValid(id))
        return ByteArray(4) { id.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** The id rendered from the 4 bytes starting at [offset]. */
    fun idOf(bytes: ByteArray, offset: Int = 0): String =
        (0 until 4).joinToString("") { String.format(Locale.ROOT, "", bytes[offset + it].toInt() and 0xff) }
}
