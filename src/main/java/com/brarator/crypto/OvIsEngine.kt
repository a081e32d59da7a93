/*
 * Signs and verifies OV-Is signatures through OvIs while keeping expanded keys so that repeated
 * work skips expansion. sign holds one CachedSecret for the latest seed along with a count of its
 * users; switching to a new seed retires the old one, which is disposed when its last in-flight
 * call finishes. verify checks input sizes, then looks up the expanded public key in an
 * access-ordered LRU. That cache is keyed by the hex of the first 48 bytes and confirmed by a full
 * byte comparison. The single gate lock guards secret, the LRU and expansions, while the costly
 * expansion runs outside it.
 */
package com.brarator.crypto

import com.brarator.crypto.uov.OvIs
import com.brarator.crypto.uov.OvIsPublicKey
import com.brarator.crypto.uov.OvIsSecretKey
import com.brarator.protocol.IUovEngine
import com.brarator.protocol.UovKeyPair
import com.brarator.protocol.hex

/**
 * OV-Is signatures. Public keys are large; the engine caches the expanded form by LRU so repeated
 * verification is cheap without unbounded heap use, and keeps ONLY the most recent signing key
 * expanded (disposed after rotation once in-flight signatures finish).
 */
class OvIsEngine : IUovEngine {
  private var secret: CachedSecret? = null
  private val gate = Any()

  /** How many public keys have been expanded for verification. */
  @Volatile var expansions: Long = 0
    private set

  override fun generateKeyPair(): UovKeyPair {
    val (cpk, csk) = OvIs.keyGen()
    return UovKeyPair(cpk, csk)
  }

  /** An expanded secret key with a count of in-flight [sign] calls; once retired it is disposed
   *  as soon as no call uses it. */
  private class CachedSecret(seed: ByteArray) {
    /**
     * The seed is kept as a private copy, so later changes to the caller's array do not affect the
     * seed comparison; dispose zeroes only this copy.
     */
    val seed = seed.clone()
    val key = OvIsSecretKey(seed)
    var users = 0
    var retired = false

    fun dispose() {
      key.dispose()
      this.seed.fill(0)
    }
  }

  override fun sign(secretSeed: ByteArray, message: ByteArray): ByteArray {
    // Keep an exact-seed secret expanded in memory ONLY while active. A rotation retires the old
    // seed and purges it when in-flight signatures drain, so stale keyed fields do not outlive use.
    val active = synchronized(gate) {
      val cached = secret
      // For example, if thread A is signing with seed1 (users=1) and thread B arrives with seed2,
      // seed1 is retired but not disposed; A's finally block then brings users to 0 and disposes
      // it.
      if (cached == null || !cached.seed.contentEquals(secretSeed)) {
        val fresh = CachedSecret(secretSeed)
        cached?.let { it.retired = true; if (it.users == 0) it.dispose() }
        secret = fresh
      }
      // users is incremented inside the lock, so a concurrent rotation sees this call and defers
      // disposal.
      secret!!.also { it.users++ }
    }
    return try {
      OvIs.sign(active.key, message)
    } finally {
      // This runs even when OvIs.sign throws, so users always drops back and a retired key is
      // still disposed.
      synchronized(gate) {
        active.users--
        if (active.retired && active.users == 0) active.dispose()
      }
    }
  }

  override fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
    // Inputs of the wrong size return false before any expansion or cache entry is made.
    if (publicKey.size != 66576 || signature.size != 96) return false
    // Any exception during expansion or verification is reported as a failed verification.
    return try { OvIs.verify(expanded(publicKey), message, signature) } catch (e: Exception) { false }
  }

  private fun expanded(publicKey: ByteArray): com.brarator.crypto.uov.OvIsPublicKey {
    val hit = synchronized(gate) {
      // An entry whose prefix matches but whose full key differs is treated as a miss, and the
      // store below replaces it.
      publicLru[hex(publicKey.copyOfRange(0, LookupPrefix))]?.takeIf { (bytes, _) ->
        bytes.contentEquals(publicKey)
      }?.second
    }
    if (hit != null) return hit
    // Miss: expand OUTSIDE the lock so other threads can read their own keys.
    // The LRU stores its own copy of the key bytes, keyed by a prefix of the public key.
    val built = com.brarator.crypto.uov.OvIsPublicKey(publicKey)
    synchronized(gate) {
      expansions++
      publicLru[hex(publicKey.copyOfRange(0, LookupPrefix))] = publicKey.clone() to built
    }
    return built
  }

  /** Small expanded-public cache, most-recent-access eviction. Keyed by a prefix of the public key
   *  so a peer's key is expanded once, not on every verify. */
  private val publicLru = object : LinkedHashMap<String, Pair<ByteArray, com.brarator.crypto.uov.OvIsPublicKey>>(16, 0.75f, true) {
    // With access order on, every get moves an entry to the end; after each insertion the least
    // recently accessed entry is dropped once size exceeds 64, so a 65th distinct key evicts one.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<ByteArray, com.brarator.crypto.uov.OvIsPublicKey>>?) =
      size > PUBLIC_CACHE_SIZE
  }

  companion object {
    /** Bytes of the public key used as the cache lookup key.
     *  The complete public key is still compared before returning the cached expansion. */
    private const val LookupPrefix = 48
    /** Maximum number of expanded public keys kept. */
    private const val PUBLIC_CACHE_SIZE = 64
  }
}
