/*
 * Writes and reads the fixed 13-byte coordination packet. encode lays a Msg out at fixed offsets:
 * id at 1..4, section at 5, phase at 6, flags at 7, together at 8 and lanTag at 9..12. parse
 * checks each field in turn and answers null instead of throwing. Msg's init block holds the same
 * section, flag and lanTag rules, so a bad Msg cannot be built for encode.
 */
package com.brarator.android.fieldtest

/**
 * The small packet the two phones exchange to step through a run together.
 *
 * Encoding (fixed, 13 bytes):
 * version(1, = 27) + id(4) + section(1) + phase(1) + flags(1) + together(1, 0 = none)
 * + lanTag(4)
 *
 * The lanTag is nonzero exactly when F_LAN is set; packets that break this, carry an
 * unknown flag bit or name an unknown section are refused.
 */
object StepMsg {
    const val VERSION: Byte = 27

    const val SIZE = 13

    /** Every valid section id. */
    const val IDS = "ABNCIV6DEFGHSZ"

    // flags byte
    const val F_LAN = 1
    const val F_INTERNET = 2
    const val F_CELL = 4
    const val F_P2P_SOAK = 8
    const val F_WIFI_INET = 16
    const val F_WIFI_OFF = 32

    /** Every bit that is defined at all. Packets with any other bit set are refused. */
    const val FLAG_MASK = F_LAN or F_INTERNET or F_CELL or F_P2P_SOAK or F_WIFI_INET or F_WIFI_OFF

    /** Where the sender stands at its section. */
    enum class Phase(val code: Int) { IDLE(0), READY(1), RUNNING(2), DONE(3) }

    class Msg(
        val testId: String,
        /** Section being coordinated. */
        val section: Char,
        val phase: Phase,
        /** Bit set of the F_* flags. */
        val flags: Int,
        /** The section at which the sender saw the other phone ready and started, or null. */
        val together: Char?,
        /** Nonzero exactly when F_LAN is set. */
        val lanTag: Int,
    ) {
        init {
            // require throws IllegalArgumentException when Roles rejects the test id, or when
            // section or together is outside IDS.
            require(Roles.isValid(testId) && section in IDS && (together == null || together in IDS))
            // flags = F_LAN or F_CELL (5) needs a nonzero lanTag, while flags = 4 needs lanTag ==
            // 0. flags = 64 fails the mask test because FLAG_MASK covers only the low six bits.
            require((flags and FLAG_MASK.inv()) == 0 && (lanTag != 0) == ((flags and F_LAN) != 0))
        }
        /**
         * Infix and binds tighter than !=, so this tests (flags and flag) != 0. A combined mask
         * matches when any of its bits is set.
         */
        fun has(flag: Int) = flags and flag != 0
    }

    fun encode(m: Msg): ByteArray {
        val b = ByteArray(SIZE)
        b[0] = VERSION
        Roles.idBytes(m.testId).copyInto(b, 1)
        var i = 5
        // Only the char's low byte is written, which is enough for every letter and digit in IDS.
        b[i++] = m.section.code.toByte()
        b[i++] = m.phase.code.toByte()
        // toByte keeps the low 8 bits, and init has already limited flags to the six defined bits,
        // so nothing is lost.
        b[i++] = m.flags.toByte()
        b[i++] = (m.together?.code ?: 0).toByte()
        TestPacket.putInt(b, i, m.lanTag)
        return b
    }

    fun parse(data: ByteArray?): Msg? {
        // A wrong size or version yields null rather than an exception, so a foreign packet is
        // simply not a Msg.
        if (data == null || data.size != SIZE || data[0] != VERSION) return null
        // Masking with 0xFF reads the byte as unsigned 0..255 before it becomes a char.
        val section = (data[5].toInt() and 0xFF).toChar()
        if (section !in IDS) return null
        val phase = Phase.entries.firstOrNull {
            it.code == (data[6].toInt() and 0xFF)
        } ?: return null
        val flags = data[7].toInt() and 0xFF
        if ((flags and FLAG_MASK.inv()) != 0) return null
        // 0 means "none"; any other value must be a known section id.
        val together = (data[8].toInt() and 0xFF).let {
            if (it == 0) null else it.toChar().also { c ->
                if (c !in IDS) return null
            }
        }
        // The tag is present exactly when F_LAN is set.
        val lanTag = TestPacket.getInt(data, 9)
        if ((lanTag != 0) != ((flags and F_LAN) != 0)) return null
        // Bytes 1 to 4 hold the test id that encode wrote through Roles.idBytes.
        return Msg(Roles.idOf(data, 1), section, phase, flags, together, lanTag)
    }
}
