/*
 * Checks XWingEngine as a KEM. Key and ciphertext sizes must match Params. Decapsulating with the
 * matching private key must return the encapsulated secret, and seeded encapsulation must repeat
 * its ciphertext.
 */
package com.brarator.crypto

import com.brarator.protocol.Params
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class XWingEngineTest {
    private val kem = XWingEngine()

    @Test
    fun encapsulationAndDecapsulationAgreeAndAWrongKeyGivesAnotherSecret() {
        val keys = kem.generateKeyPair()
        assertEquals(Params.KemPk, keys.publicKey.size)
        assertTrue(kem.isValidPublicKey(keys.publicKey))
        val enc = kem.encapsulate(keys.publicKey)
        assertEquals(Params.KemCt, enc.ciphertext.size)
        assertArrayEquals(enc.sharedSecret, kem.decapsulate(keys.privateKey, enc.ciphertext))
        val other = kem.generateKeyPair()
        // A wrong private key still returns a secret, just a different one, so agreement is
        // checked by comparing bytes.
        assertFalse(enc.sharedSecret.contentEquals(kem.decapsulate(other.privateKey, enc.ciphertext)))
    }

    @Test
    fun derandomisedEncapsulationIsDeterministic() {
        val keys = kem.generateKeyPair()
        // A fixed seed of length Params.KemEseed; two calls with it must give identical
        // ciphertexts.
        val seed = ByteArray(Params.KemEseed) { it.toByte() }
        assertArrayEquals(kem.encapsulateDerand(keys.publicKey, seed).ciphertext, kem.encapsulateDerand(keys.publicKey, seed).ciphertext)
    }
}
