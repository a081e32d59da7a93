/*
 * Runs a two-message invite handshake. newInvite creates the inviter's secret and keys, the joiner
 * calls encapsulate with the secret, the commitment and the received public keys, and the inviter
 * checks the reply with decapsulate. Both sides build the same transcript from the slot id and all
 * four public values and feed it into both the MAC and the tunnel-key derivation, so the
 * transcript's field order must match on both sides. The invite secret enters every derivation,
 * and doneTag derives a confirmation tag from the finished tunnel key.
 */
package com.brarator.protocol

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.kems.MLKEMGenerator
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Out-of-band invite key agreement.
 *
 * Combines an X25519 exchange and an ML-KEM-512 encapsulation, bound to a short
 * invite [secret][InviterKeys.secret] and a commitment to the inviter's public keys.
 * The joiner's offer is authenticated with a MAC over the transcript, and both sides
 * derive the same tunnel key.
 */
object InviteKex {
    /** Invite secret length in bytes (128 bits). */
    const val SecretLength = 16

    /** Length of the commitment over the inviter's public keys. */
    const val CommitmentLength = 16

    /** Inviter X25519 public key length. */
    const val X25519Length = 32

    /** ML-KEM-512 encapsulation key length (FIPS 203). */
    val kemPublicLength: Int get() = 800

    /** ML-KEM-512 ciphertext length (FIPS 203). */
    val kemCiphertextLength: Int get() = 768

    /** MAC tag length over the joiner offer. */
    const val MacLength = 16

    /**
     * Parameter set used both for key generation and for rebuilding the inviter's key on the
     * joiner side; it must agree with kemPublicLength and kemCiphertextLength.
     */
    private val Kem = MLKEMParameters.ml_kem_512

    /** Fresh inviter keys for one invite. */
    class InviterKeys(
        val secret: ByteArray,
        val xPrivate: ByteArray,
        val xPublic: ByteArray,
        val kemPrivate: MLKEMPrivateKeyParameters,
        val kemPublic: ByteArray,
    ) {
        /** Commitment to the public keys. */
        val commitment: ByteArray get() = commit(xPublic, kemPublic)
    }

    /** The joiner's reply: ephemeral X25519 key, ML-KEM ciphertext and MAC, plus the derived tunnel key. */
    class JoinerOffer(
        val joinerX: ByteArray,
        val kemCiphertext: ByteArray,
        val mac: ByteArray,
        val tunnelKey: ByteArray,
    )

    /** Commitment over the public keys. */
    fun commit(xPublic: ByteArray, kemPublic: ByteArray): ByteArray =
        Hashes.kdf(ByteUtil.concat(xPublic, kemPublic), "brarator/invite-commit/v1", CommitmentLength)

    /**
     * The rendezvous slot id: kdf(secret || commitment) under `brarator/rzv-id/v1`, 6 bytes,
     * encoded base64.
     */
    fun rendezvousId(secret: ByteArray, commitment: ByteArray): String =
        b64(Hashes.kdf(ByteUtil.concat(secret, commitment), "brarator/rzv-id/v1", 6))

    /** The bytes hashed by both sides so one handle binds all exchanged public values. */
    private fun transcript(id: String, inviterX: ByteArray, kemPublic: ByteArray, joinerX: ByteArray, kemCiphertext: ByteArray): ByteArray =
        ByteUtil.concat(asciiBytes(id), inviterX, kemPublic, joinerX, kemCiphertext)

    /** Joiner-offer authenticator. */
    fun mac(secret: ByteArray, transcript: ByteArray): ByteArray =
        Hashes.kdf(ByteUtil.concat(secret, transcript), "brarator/invite-mac/v1", MacLength)

    /**
     * Mixes the invite secret, both shared secrets and a 32-byte id of the transcript, so the key
     * depends on every exchanged public value as well as on both agreements.
     */
    private fun tunnelKey(secret: ByteArray, x25519Shared: ByteArray, kemShared: ByteArray, transcript: ByteArray): ByteArray =
        Hashes.kdf(
            ByteUtil.concat(secret, x25519Shared, kemShared, Hashes.id(transcript)),
            "brarator/invite-tunnel/v1",
            32,
        )

    /** Inviter side: generates fresh keys and a fresh invite secret. */
    fun newInvite(): InviterKeys {
        /**
         * The X25519 private key and the ML-KEM key pair are new for each invite, drawn from
         * SecureRng.
         */
        val xPrivate = X25519PrivateKeyParameters(SecureRng.random)
        val kem = MLKEMKeyPairGenerator()
        kem.init(MLKEMKeyGenerationParameters(SecureRng.random, Kem))
        val kemKeys = kem.generateKeyPair()
        /**
         * X25519 keys are kept as encoded bytes, while the ML-KEM private key stays a parameters
         * object because MLKEMExtractor needs that form.
         */
        return InviterKeys(
            secret = SecureRng.getBytes(SecretLength),
            xPrivate = xPrivate.encoded,
            xPublic = xPrivate.generatePublicKey().encoded,
            kemPrivate = kemKeys.private as MLKEMPrivateKeyParameters,
            kemPublic = (kemKeys.public as MLKEMPublicKeyParameters).encoded,
        )
    }

    /**
     * Joiner side. Returns null when the inviter's keys have the wrong size or do not match
     * the commitment.
     */
    fun encapsulate(id: String, secret: ByteArray, commitment: ByteArray, xPublic: ByteArray, kemPublic: ByteArray): JoinerOffer? {
        // Size checks come first, so commit and the Bouncy Castle constructors only ever see keys
        // of the expected lengths.
        if (xPublic.size != X25519Length || kemPublic.size != kemPublicLength) return null
        // Rejects keys that differ from what the invite's commitment covers, comparing them with
        // ByteUtil.fixedTimeEquals.
        if (!ByteUtil.fixedTimeEquals(commit(xPublic, kemPublic), commitment)) return null

        // The joiner's X25519 key is ephemeral: only its public half leaves this method, inside
        // JoinerOffer.
        val joinerPrivate = X25519PrivateKeyParameters(SecureRng.random)
        val joinerX = joinerPrivate.generatePublicKey().encoded
        val x25519Shared = ByteArray(X25519Length)
        X25519Agreement().also {
            it.init(joinerPrivate)
            // Writes the 32-byte shared value into x25519Shared starting at offset 0.
            it.calculateAgreement(X25519PublicKeyParameters(xPublic, 0), x25519Shared, 0)
        }

        // Encapsulates to the inviter's KEM key, giving the ciphertext to send and the shared
        // secret kept locally.
        val encapsulated = MLKEMGenerator(SecureRng.random)
            .generateEncapsulated(MLKEMPublicKeyParameters(Kem, kemPublic))
        val ciphertext = encapsulated.encapsulation
        val kemShared = encapsulated.secret
        // Inviter values come before joiner values, the same order decapsulate uses when it
        // rebuilds the transcript.
        val transcript = transcript(id, xPublic, kemPublic, joinerX, ciphertext)
        // The inviter needs only the three public fields; tunnelKey stays with the joiner.
        return JoinerOffer(
            joinerX = joinerX,
            kemCiphertext = ciphertext,
            mac = mac(secret, transcript),
            tunnelKey = tunnelKey(secret, x25519Shared, kemShared, transcript),
        )
    }

    /** Inviter side. Returns null when the tunnel offer fails authentication. */
    fun decapsulate(id: String, keys: InviterKeys, joinerX: ByteArray, kemCiphertext: ByteArray, mac: ByteArray): ByteArray? {
        // Wrong-length fields return null before any hashing or key agreement.
        if (joinerX.size != X25519Length || kemCiphertext.size != kemCiphertextLength || mac.size != MacLength) return null
        val transcript = transcript(id, keys.xPublic, keys.kemPublic, joinerX, kemCiphertext)
        // The MAC is checked before any key agreement, so an offer built without the invite secret
        // is dropped before the private keys are used.
        if (!ByteUtil.fixedTimeEquals(mac(keys.secret, transcript), mac)) return null

        val x25519Shared = ByteArray(X25519Length)
        X25519Agreement().also {
            it.init(X25519PrivateKeyParameters(keys.xPrivate, 0))
            it.calculateAgreement(X25519PublicKeyParameters(joinerX, 0), x25519Shared, 0)
        }
        // Recovers the KEM shared secret from the joiner's ciphertext; together with the X25519
        // value, this reproduces the joiner's inputs to tunnelKey.
        val kemShared = MLKEMExtractor(keys.kemPrivate).extractSecret(kemCiphertext)
        return tunnelKey(keys.secret, x25519Shared, kemShared, transcript)
    }

    /** Confirmation tag proving both sides completed the inner handshake. */
    fun doneTag(tunnelKey: ByteArray, id: String): ByteArray =
        Hashes.kdf(ByteUtil.concat(tunnelKey, asciiBytes(id)), "brarator/invite-done/v1", 16)
}
