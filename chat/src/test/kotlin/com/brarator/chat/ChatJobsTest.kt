package com.brarator.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat app's main job as a user does it: create a network, then talk in it. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String, ms: Long = 60_000) = compose.waitUntil(timeoutMillis = ms) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * First run: a fresh identity (UOV and McEliece keys) is made and the node's database opened from
     * assets/schema.sql; with no network yet the onboarding screen comes up. "Create network" → chat
     * screen on #general; returns the app's graph.
     */
    private fun createNetwork(name: String): AppGraph {
        waitText("Welcome", 300_000)
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("Create network").performClick()
        waitText("Message…")
        return ApplicationProvider.getApplicationContext<BraratorApp>().graph!!
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        waitText(text)
    }

    @Test
    fun createdNetworkShowsSentMessageUnderItsAuthor() {
        val graph = createNetwork("lab")
        assertEquals("general", graph.chatStore.state.value.memberChannels.single().displayName)
        send("hello mesh")
        // The first-run identity's profile names the author (not "Unknown").
        waitText("@NewUser")
    }

    @Test
    fun newChannelEditedMessageRenamedNetworkAndProfile() {
        val graph = createNetwork("lab")
        val store = graph.chatStore
        store.createChannel("random", false)
        compose.waitUntil(timeoutMillis = 60_000) {
            store.state.value.currentChannelId?.let { store.state.value.channel(it)?.displayName } == "random"
        }
        send("second")
        val post = store.state.value.postsById.values.single { it.message == "second" }
        store.editPost(post.id, "second, edited")
        waitText("second, edited")
        // Network and profile edits go out as network / plaintext transactions.
        graph.backend.updateNetwork(graph.backend.activeNetwork!!, "Lab")
        assertEquals("Lab", graph.backend.availableNetworks().single().displayName)
        graph.updateLocalProfile("Ada", "Lovelace", null)
        waitText("Ada Lovelace")
    }
}
