package com.brarator.chat.protocol

import quantum.mceliece.McElieceParameters
import quantum.uov.UovParameters

/**
 * Fixed parameter sets — UOV NIST Level I and Classic McEliece mceliece348864.
 */
object Params {
    val UOV: UovParameters = UovParameters.NistLevel1
    val MCELIECE: McElieceParameters = McElieceParameters.mceliece348864

    /** KEM ciphertext length, bytes. */
    const val KEM_CT = 96
    /** UOV NIST Level I parameters, exposed as literals for use at call sites. */
    const val UOV_SIG = 112      // signature length, bytes
    const val UOV_O = 44         // target length passed to Hashes.uovTarget

    /** 8-byte little-endian encoding. */
    fun leLong(v: Long): ByteArray = ByteArray(8) { i -> ((v ushr (8 * i)) and 0xff).toByte() }
}
