/*
 * Holds a WiFi Direct group name and passphrase, which are checked against fixed patterns whenever
 * a credential is built. random makes a fresh credential from a secure generator. body writes a
 * credential as wire text with a use letter, and parse reads that text back, returning null
 * instead of throwing on bad input.
 */
package com.brarator.android.fieldtest

import java.security.SecureRandom

/**
 * A Wi-Fi P2P (WiFi Direct) group credential: a network name and a passphrase, tagged on the wire
 * with a one-letter use from [USES].
 *
 * The credential is shape-validated: a name or passphrase that does not match the expected pattern
 * is rejected, both on construction and when parsed.
 */
class P2pCred(val name: String, val passphrase: String) {

    init {
        // A name or passphrase that fails its check makes construction throw
        // IllegalArgumentException.
        require(isName(name) && isPassphrase(passphrase))
    }

    /** Wire body (after the verb): `u=<use> n=<name> p=<pass>`. */
    fun body(use: Char): String = "u=$use n=$name p=$passphrase"

    override fun toString(): String = "P2pCred(name=$name, passphrase=<hidden>)"

    companion object {
        const val USES = "ds"

        // The network name is DIRECT-xx-tbft followed by 1-18 alphanumerics, at most 32 chars; the
        // passphrase is 8-63 alphanumerics.
        private val nameRe = Regex("^DIRECT-[A-Za-z0-9]{2}-tbft[A-Za-z0-9]{1,18}$")
        private val passRe = Regex("^[A-Za-z0-9]{8,63}$")

        /**
         * The fixed parts of a name take 14 characters, so with 1 to 18 more a valid name is 15 to
         * 32 long.
         */
        fun isName(s: String?): Boolean = s != null && s.length <= 32 && nameRe.matches(s)
        fun isPassphrase(s: String?): Boolean = s != null && passRe.matches(s)

        // Alphanumerics without the easily confused I, O, l, 0 and 1.
        private const val ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        private fun pick(r: SecureRandom, n: Int) = String(CharArray(n) { ALNUM[r.nextInt(ALNUM.length)] })

        /**
         * Built names and passphrases are both 20 characters, and both fit the patterns since
         * ALNUM holds only letters and digits.
         */
        fun random(r: SecureRandom = SecureRandom()): P2pCred =
            P2pCred("DIRECT-" + pick(r, 2) + "-tbft" + pick(r, 6), pick(r, 20))

        /** Parse + validate. Returns null for anything malformed. */
        fun parse(body: String?): Pair<Char, P2pCred>? {
            if (body == null || body.length > 120) return null   // bounded before any match
            val f = NatMsg.fields(body, setOf("u", "n", "p")) ?: return null
            // The use must be exactly one character found in USES; u=dd fails singleOrNull.
            val use = f["u"]?.singleOrNull() ?: return null; if (use !in USES) return null
            val name = f["n"] ?: return null; if (!isName(name)) return null
            val pass = f["p"] ?: return null; if (!isPassphrase(pass)) return null
            return use to P2pCred(name, pass)
        }
    }
}
