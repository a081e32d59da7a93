/*
 * Checks that OvIsEngine keys and signatures have the sizes given in Params, and that a signature
 * verifies only for its own message under its own public key.
 */
package com.brarator.crypto

import com.brarator.protocol.Params
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OvIsEngineTest {
  @Test
  fun signatureVerifiesOnlyForItsMessageAndKey() {
    val engine = OvIsEngine()
    val a = engine.generateKeyPair()
    val b = engine.generateKeyPair()
    assertEquals(Params.UovPk, a.publicKey.size)
    assertEquals(Params.UovSeed, a.secretSeed.size)
    val msg = "hello".toByteArray()
    val sig = engine.sign(a.secretSeed, msg)
    assertEquals(Params.UovSig, sig.size)
    assertTrue(engine.verify(a.publicKey, msg, sig))
    // A message that differs in one letter must fail.
    assertFalse(engine.verify(a.publicKey, "hellp".toByteArray(), sig))
    assertFalse(engine.verify(b.publicKey, msg, sig))
  }
}
