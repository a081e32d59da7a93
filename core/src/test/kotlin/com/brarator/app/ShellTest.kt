/*
 * Drives the typed-command Shell with scripted input and checks the lines it prints. One NodeHost
 * is opened for the whole class and closed after it, so networks created by one test stay visible
 * to later ones, in whatever order JUnit runs them. Each run builds a new Shell over that host's
 * parts, reads commands from a string and writes to a buffer. Plain commands print prose. The
 * machine commands shown answer with OK or ERR, and `state` prints JSON after a STATE prefix. The
 * last test opens its own NodeHost instances on a prepared database.
 */
package com.brarator.app

import com.brarator.crypto.CryptoInstaller
import com.brarator.dag.DagDatabase
import com.brarator.protocol.json.JsonNode
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader

/** The typed-command shell over one node, built as Main builds it (transports not started). */
class ShellTest {
    companion object {
        @get:ClassRule @JvmStatic val dir = TemporaryFolder()
        private lateinit var host: NodeHost

        @BeforeClass @JvmStatic fun open() {
            CryptoInstaller.installDefault()
            // Opened once for all tests; transports are never started.
            host = NodeHost(dir.newFolder("node"), "alice", "Alice", "Smith", {})
        }

        @AfterClass @JvmStatic fun close() = host.close()
    }

    /** Runs [script] (one command a line) through a fresh shell; returns its output lines and the shell. */
    private fun run(script: String, allowEvil: Boolean = false): Pair<List<String>, Shell> {
        val bytes = ByteArrayOutputStream()
        val shell = Shell(host.node, host.repository, host.invites, host.hub, host.udp, host.engine, host.join, {},
            PrintStream(bytes, true, "UTF-8"), BufferedReader(StringReader(script.trimIndent())), false)
        // Set before run, because the check happens while commands are read.
        shell.allowEvil = allowEvil
        shell.run()
        // Split into lines, so tests can compare whole lines; the trailing newline leaves an empty
        // last element.
        return bytes.toString("UTF-8").lines() to shell
    }

    @Test fun createNetworkChannelSendAndReadBack() {
        val (out, shell) = run("""
            createnetwork Lab
            createchannel dev
            send hello from the shell
            messages
            quit
            """)
        assertTrue(out.any { it.startsWith("created Lab") })
        assertTrue(out.any { it.startsWith("created dev") })
        assertTrue(out.contains("sent"))
        // The listing pads the sender's name to a fixed width, and the test matches that exact
        // spacing.
        assertTrue(out.any { it.endsWith("alice         hello from the shell") })
        assertTrue(shell.quitRequested)
    }

    @Test fun selectorsPickByIndexThenIdPrefixThenNameIgnoringCase() {
        val (out, _) = run("""
            createnetwork Sel
            createchannel Zeta
            join gen
            use 999
            use sel
            """)
        // `join gen` matched a channel named general by name prefix; `use 999` matched nothing;
        // `use sel` picked Sel regardless of case.
        assertTrue(out.contains("using general"))
        assertTrue(out.contains("no matching network"))
        assertTrue(out.contains("using Sel"))
    }

    @Test fun badCommandsPrintTheirErrorAndTheLoopGoesOn() {
        val (out, shell) = run("""
            use nothing-like-this
            x.send !!! hi
            x.defaults
            frobnicate
            echo still here
            """)
        // Each bad command prints one line, in order, and the loop keeps reading.
        assertEquals("no matching network", out[0])
        assertTrue(out[1].startsWith("error: The input is not a valid Base-64 string"))
        assertEquals("error: Index was outside the bounds of the array.", out[2])
        assertEquals("unknown command 'frobnicate' - try 'help'", out[3])
        assertEquals("ECHO still here", out[4])
        // The script ends without quit, so run returns when input runs out.
        assertFalse(shell.quitRequested) // end of input, not quit
    }

    @Test fun machineCommandsAnswerOkAndStateIsJson() {
        val (out, _) = run("""
            x.createnetwork Team +quorum
            state
            """)
        // The OK line carries the new network's id and a seed, separated by a space.
        val (id, seed) = out[0].removePrefix("OK ").split(' ')
        assertEquals(44, seed.length)
        val state = JsonNode.parse(out[1].removePrefix("STATE "))!!
        val nets = state["networks"]!!.asArray()
        // The network is picked by id because other tests may already have added networks to the
        // shared host.
        val team = (0 until nets.count).map { nets[it]!! }.single { it["id"]!!.string == id }
        assertEquals("Team", team["name"]!!.string)
        assertTrue(team["root"]!!["ownerQuorum"]!!.bool)
        // The creator is listed as the first owner.
        assertEquals(state["me"]!!.string, team["owners"]!![0]!!.string)
    }

    @Test fun evilCommandsNeedAllowEvil() {
        // Each run builds a fresh shell, so allowEvil is false unless it is passed in.
        assertEquals("ERR evil commands need --allow-evil", run("x.evil.recall on").first[0])
        assertEquals("OK", run("x.evil.recall on", allowEvil = true).first[0])
    }

    @Test fun anIdentityWithoutItsPublicKeysIsReplacedOnceAndKeptOnRestart() {
        val folder = dir.newFolder("broken")
        // A stored identity whose public key blobs are missing.
        DagDatabase(File(folder, "brarator.db").path).apply {
            // Rows with a zero-filled key hash and private keys but no public key blobs.
            exec("INSERT INTO User (PublicKeyHash) VALUES (?)", ByteArray(32))
            exec("INSERT INTO PrivateUser (PublicKeyHash, UOVPrivateKey, KemPrivateKey) VALUES (?,?,?)", ByteArray(32), ByteArray(32), ByteArray(32))
        }.close()
        val first = NodeHost(folder, "bob", "", "", {}).use { it.node.myUserHash }
        // The second open must keep the identity created by the first, not replace it again.
        assertArrayEquals(first, NodeHost(folder, "bob", "", "", {}).use { it.node.myUserHash })
    }
}
