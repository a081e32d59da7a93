/*
 * Drives first-run and invite flows through MainActivity's Compose UI against a live app graph.
 * The tests cover the sync service being started once the welcome screen shows, a "/" message
 * being sent as typed, and the invite screen producing a parseable link and closing on the
 * joiner's confirmation. They also check that a cancelled join's timer does not disturb the next
 * join. The last test makes sure that an entry for this user's tip key, signed by another member
 * and ingested by sync, does not replace the user's own entry. createNetwork returns the graph
 * only after the chat screen appears.
 */
package com.brarator.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brarator.chat.dag.InviteLinks
import com.brarator.chat.dagchat.crypto.Identity
import com.brarator.chat.dagchat.crypto.sha256
import com.brarator.chat.dagchat.dag.DictEntry
import com.brarator.chat.dagchat.sync.ChatNodeDictBackend
import com.brarator.chat.sync.SyncService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.security.SecureRandom

/** First run's sync service, "/" messages and the invite screen, driven from the launcher. */
@RunWith(RobolectricTestRunner::class)
class InviteJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read on each use, so graph is taken after the app has built it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<BraratorApp>()

    /**
     * substring lets a wait match text that only contains the given value, such as a link.
     */
    private fun waitText(text: String, substring: Boolean = false, ms: Long = 60_000) = compose.waitUntil(timeoutMillis = ms) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun createNetwork(name: String): AppGraph {
        waitText("Create network", ms = 300_000)
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("Create network").performClick()
        waitText("Message…")
        return app.graph!!
    }

    @Test
    fun firstRunStartsSyncServiceOnceTheSessionExists() {
        waitText("Welcome", ms = 300_000)
        // The service start is recorded by Robolectric, so the test waits until one is queued.
        compose.waitUntil(timeoutMillis = 10_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun slashMessageIsSentAsTyped() {
        createNetwork("lab")
        compose.onNode(hasSetTextAction()).performTextInput("/shrug not a command")
        compose.onNodeWithContentDescription("Send").performClick()
        // The message must show exactly as typed, so the leading slash was not taken as a command.
        waitText("/shrug not a command")
    }

    @Test
    fun inviteScreenShowsTheLinkAndClosesWhenConsumed() {
        val graph = createNetwork("lab")
        compose.onNodeWithContentDescription("Channels").performClick()
        compose.onNodeWithContentDescription("Invite").performClick()
        waitText("Create invite link")
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("bob")
        compose.onNodeWithText("Create invite link").performClick()
        waitText(InviteLinks.BASE_URL, substring = true)
        // The single node whose text contains the base URL, read as its full text.
        val link = compose.onAllNodes(hasText(InviteLinks.BASE_URL, substring = true)).fetchSemanticsNodes()
            .single().config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
        assertNotNull(InviteLinks.parseInvite(link))
        // The newcomer's confirmation, as the rendezvous reports it, closes the screen.
        graph.backend.rendezvous.onJoinerConfirmed!!.invoke("")
        compose.waitUntil(timeoutMillis = 10_000) {
            compose.onAllNodesWithText("Invite to the network").fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun aCancelledJoinsTimerLeavesTheNextJoinAlone() {
        val store = createNetwork("lab").chatStore
        // Two distinct random 20-byte keys, so each join's invite can be told apart.
        val keys = List(2) { ByteArray(20).also { SecureRandom().nextBytes(it) } }
        store.startJoin(InviteLinks.buildInvite(keys[0], emptyList()))
        store.cancelJoin()
        // The first join started at t=0 and was cancelled.
        Thread.sleep(10_000)
        // The second join starts at about t=10 s.
        store.startJoin(InviteLinks.buildInvite(keys[1], emptyList()))
        // The first join's 15 s timer has fired by now; the second join's has not.
        Thread.sleep(7_000)
        val s = store.state.value.joinState
        // The second join must still be connecting with its own key and no bootstrap prompt.
        assertTrue("$s", s is JoinState.Connecting && !s.showBootstrap && s.invite.key.contentEquals(keys[1]))
    }

    @Test
    fun anotherMembersEntryLeavesTheOwnTipProofInPlace() {
        val graph = createNetwork("lab")
        val node = graph.backend.node
        val net = graph.backend.activeNetwork!!.bytes
        // Bob, as a join would have stored him, with his signing key.
        val bob = Identity.generate()
        // Bob's row carries his UOV public key, so his signature can be checked.
        node.read { db -> db.exec("INSERT INTO User (PublicKeyHash, UOVPublicKey) VALUES (?, ?)", bob.userHash, bob.uovPub) }
        // Presence makes this node write its own tip entry, which the wait below looks for.
        graph.backend.emitPresence()
        // The dictionary key is the SHA-256 of the user's hash, "tips" and the network's bytes.
        val key = (node.myUserHash + "tips".toByteArray() + net).sha256()
        fun signer() = node.read { db -> db.queryFirst("SELECT SignerHash FROM SharedDictionary WHERE Key = ?", key) { it.blobOrNull("SignerHash") } }
        compose.waitUntil(timeoutMillis = 10_000) { signer() != null }
        // A newer entry under this user's key, signed by Bob, comes in by sync.
        val value = """{"type":"TipProof"}""".toByteArray()
        // The incoming entry starts one second in the future, so it is newer than the stored one.
        val at = System.currentTimeMillis() + 1_000
        // The signed bytes are the key, the value, then the start and an expiry one hour later as
        // two longs, which is why the buffer has 16 extra bytes.
        val sig = bob.sign(ByteBuffer.allocate(key.size + value.size + 16).put(key).put(value).putLong(at).putLong(at + 3_600_000).array())
        ChatNodeDictBackend(node).ingest(DictEntry(key, net, value, 1, bob.userHash, at, at + 3_600_000, sig).toJson().toByteArray())
        // The entry stays signed by this node's own user.
        assertArrayEquals(node.myUserHash, signer())
    }
}
