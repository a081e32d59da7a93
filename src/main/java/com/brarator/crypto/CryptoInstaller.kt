package com.brarator.crypto

import com.brarator.protocol.CryptoBridge

/** Wires the post-quantum crypto engines into [CryptoBridge]. */
object CryptoInstaller {
  /** UOV = NIST OV-Is-pkc, KEM = the X-Wing construction. */
  fun installDefault() =
    CryptoBridge.install(OvIsEngine(), XWingEngine())

  /** Plain-text description of what's installed. */
  fun describe(): String =
    "UOV: NIST OV-Is-pkc (96-byte signatures, KAT-validated)\n" +
      "KEM: X-Wing (X25519 + ML-KEM-768, draft-connolly-cfrg-xwing-kem, vector-validated)"
}
