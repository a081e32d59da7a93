/*
 * Runs the `root` command-line tool in-process through RootTool.run and checks what it returns and
 * prints. Each call swaps System.out for a UTF-8 buffer and restores it afterwards, so calls must
 * not overlap. Options come from a fresh UOV key pair's seed, a fixed network id and a sequence
 * number. The printed line is decoded with NetworkRoot and checked field by field and against the
 * root public key; bad verbs and options are checked only by exit code.
 */
package com.brarator.app

import com.brarator.crypto.CryptoInstaller
import com.brarator.dag.NetworkRoot
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.b64
import com.brarator.protocol.unb64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** `root <verb>`: the printed record decodes and verifies under the root key; exit codes as documented. */
class RootToolTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Bytes 0 to 31, all different, so a network id read from the wrong offset would not match.
     */
    private val network = ByteArray(32) { it.toByte() }
    private val owner = ByteArray(32) { 7 }

    /**
     * Runs before each test, ahead of any CryptoBridge call.
     */
    @Before fun install() = CryptoInstaller.installDefault()

    /** Runs `root` with [args]; returns the exit code and what went to standard output. */
    private fun root(vararg args: String): Pair<Int, String> {
        val saved = System.out
        val bytes = ByteArrayOutputStream()
        System.setOut(PrintStream(bytes, true, "UTF-8"))
        try {
            // "root" goes ahead of the verb as the first argument; trim drops the trailing newline
            // before the line is decoded.
            return RootTool.run(arrayOf("root", *args)) to bytes.toString("UTF-8").trim()
        } finally {
            // Restored in finally, so a throwing run cannot leave later output going to the
            // buffer.
            System.setOut(saved)
        }
    }

    private fun base(seed: ByteArray, seq: String = "4") =
        arrayOf("--seed", b64(seed), "--network", b64(network), "--seq", seq)

    @Test fun ownersRecordVerifiesUnderTheRootKey() {
        val rootKey = CryptoBridge.uov.generateKeyPair()
        val (code, line) = root("owners", *base(rootKey.secretSeed), "--owners", b64(owner), "--quorum", "on")
        assertEquals(0, code)
        val st = NetworkRoot.decode(line)
        assertArrayEquals(network, st.networkId)
        assertEquals(4L, st.seq)
        assertEquals(NetworkRoot.KindOwnersQuorum, st.kind)
        assertArrayEquals(owner, NetworkRoot.parseOwners(st.body)!!.single())
        assertTrue(NetworkRoot.verify(rootKey.publicKey, st))
    }

    @Test fun rotateSignsTheHashOfTheKeyItWrites() {
        val rootKey = CryptoBridge.uov.generateKeyPair()
        val out = dir.newFile("next-root.txt")
        val (code, line) = root("rotate", *base(rootKey.secretSeed), "--out", out.path)
        assertEquals(0, code)
        // substring(7) drops the seven-character "public " prefix from the one line that has it.
        val public = unb64(out.readLines().single { it.startsWith("public ") }.substring(7))
        // The record body is the hash of the new public key, not the key itself.
        assertArrayEquals(Hashes.id(public), NetworkRoot.decode(line).body)
    }

    @Test fun unknownVerbExits2AndMissingOptionExits1() {
        val seed = ByteArray(32)
        // An unknown verb exits with 2, while missing or invalid options exit with 1.
        assertEquals(2, root("bogus", *base(seed)).first)
        assertEquals(1, root("owners", *base(seed)).first)                 // no --owners
        // No --network and no --seq.
        assertEquals(1, root("owners", "--seed", b64(seed), "--owners", b64(owner)).first)
        assertEquals(1, root("owners", *base(seed, "0"), "--owners", b64(owner)).first) // seq 0
    }
}
