/*
 * Holds fixed byte sizes for KEM and pqUOV material, with KemEseed setting the KEM coins length,
 * plus an 8-byte little-endian encoder for longs.
 */
package com.brarator.protocol

/** KEM and pqUOV parameter sizes and the little-endian `u64` helper. */
object Params {

    // KEM parameter sizes.
    const val KemPk = 1216
    const val KemSk = 32
    const val KemCt = 1120
    const val KemEseed = 64 // deterministic-encapsulation seed bytes

    // pqUOV parameter sizes.
    const val UovPk = 66576
    const val UovSig = 96
    const val UovSeed = 32

    /** 64-bit little-endian encoding. */
    fun leLong(value: Long): ByteArray {
        val b = ByteArray(8)
        // Byte i takes bits 8i to 8i+7 through an unsigned shift, so 0x0102 encodes as 02 01 00 00
        // 00 00 00 00, and negative values keep their two's-complement bits.
        for (i in 0 until 8) b[i] = ((value ushr (8 * i)) and 0xFFL).toByte()
        return b
    }
}
