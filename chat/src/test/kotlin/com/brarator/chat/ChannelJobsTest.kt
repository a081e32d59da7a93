/*
 * Drives the chat screen through channel, category, member and group-message jobs with Compose UI
 * tests on MainActivity, and checks each step against the store's state instead of the screen
 * alone. createNetwork waits for the first screen, creates the network "lab" and only then sets
 * graph, so store and every helper built on it need that call first. The helpers open the drawer,
 * the Add menu and the channel settings, fill dialog fields, and wait on store state. seedPeer
 * writes another user straight into the node's database and then advances the notifier so the
 * store sees the new user.
 */
package com.brarator.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.id.Id
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.SecureRandom

/** Channels, categories, members and group messages, reached from the chat screen's drawer and the channel settings (top bar's More menu). */
@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    /**
     * The Compose rule launches MainActivity for each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var graph: AppGraph
    private val store get() = graph.chatStore

    /**
     * Waits until any node shows exactly this text, for up to a minute by default.
     */
    private fun waitText(text: String, ms: Long = 60_000) = compose.waitUntil(timeoutMillis = ms) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Polls the store's current UI state instead of the rendered tree.
     */
    private fun waitState(ms: Long = 60_000, cond: (UiState) -> Boolean) =
        compose.waitUntil(timeoutMillis = ms) { cond(store.state.value) }

    private fun createNetwork() {
        // First start can take long, so the wait for the create screen is up to five minutes.
        compose.waitUntil(timeoutMillis = 300_000) {
            compose.onAllNodesWithText("Create network").fetchSemanticsNodes().isNotEmpty()
        }
        // The create screen has a single text field, the network name.
        compose.onNode(hasSetTextAction()).performTextInput("lab")
        compose.onNodeWithText("Create network").performClick()
        // The message composer's placeholder shows the chat screen has opened.
        waitText("Message…")
        graph = ApplicationProvider.getApplicationContext<BraratorApp>().graph!!
    }

    /** The current channel's settings, from the top bar's "More" menu. */
    private fun openChannelSettings() {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Channel settings").performClick()
    }

    private fun openDrawer() = compose.onNodeWithContentDescription("Channels").performClick()

    /**
     * Scrolls the channel entry into view, since the drawer list can be longer than the screen.
     */
    private fun selectChannel(name: String) {
        openDrawer()
        compose.onNodeWithText("# $name").performScrollTo().performClick()
    }

    private fun addMenu(item: String) {
        openDrawer()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Restricting the match to an editable field with this label inside a dialog keeps it from
     * matching other text on the screen.
     */
    private fun dialogField(label: String) = compose.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))

    /** Clicks a control of the channel settings dialog, scrolled into view. */
    private fun settingsClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Searches only channels the user belongs to, so a left channel gives null.
     */
    private fun channel(name: String): ChannelView? = store.state.value.memberChannels.firstOrNull { it.displayName == name }

    private fun createChannel(name: String, private: Boolean) {
        addMenu("Create channel")
        dialogField("Channel name").performTextInput(name)
        if (private) compose.onNodeWithText("Private").performClick()
        compose.onNodeWithText("Create").performClick()
        // Creating a channel makes it current, so the wait ends when the current channel has this
        // name.
        waitState { s -> s.currentChannelId?.let { s.channel(it)?.displayName } == name }
    }

    /** Another user of the network, as a join would have stored them (profile, keyless User row, network perms). */
    private fun seedPeer(name: String): Id {
        // A random 32-byte value serves as the peer's key hash.
        val pk = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val net = graph.backend.activeNetwork!!.bytes
        // Three rows stand in for a joined user: a User row without keys, a profile, and a network
        // ACL entry.
        graph.backend.node.read { db ->
            db.exec("INSERT INTO User (PublicKeyHash) VALUES (?)", pk)
            db.exec("INSERT INTO UserProfile (PublicKeyHash, Username, FirstName, LocalSeq) VALUES (?, ?, ?, ?)", pk, name.lowercase(), name, Long.MAX_VALUE / 2)
            db.exec("INSERT INTO NetworkACL (NetworkIdHash, UserHash, Perms) VALUES (?, ?, ?)", net, pk, 7)
        }
        // Nudges the notifier so the store reloads and sees the seeded rows.
        graph.backend.notifier.advance()
        return Id.ofBytes(pk)
    }

    @Test
    fun channelsCreateRenameFavoriteConvertLeaveJoin() {
        createNetwork()
        // The mistake: an empty name can't be submitted.
        addMenu("Create channel")
        // With an empty name the Create button stays disabled.
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        createChannel("random", private = false)
        createChannel("secret", private = true)
        // The channel created private has type "P", the public one "O".
        assertEquals("P", channel("secret")!!.type)
        assertEquals("O", channel("random")!!.type)

        // Rename, favorite and make private from the channel settings.
        selectChannel("random")
        openChannelSettings()
        // The old name is cleared first so the new text replaces it instead of extending it.
        dialogField("Channel name").performTextClearance()
        dialogField("Channel name").performTextInput("banter")
        compose.onNodeWithText("Save").performClick()
        waitState { channel("banter") != null }
        settingsClick("Favorite")
        waitState { channel("banter")!!.isFavorite }
        settingsClick("Make private")
        waitState { channel("banter")!!.type == "P" }
        // Closes the settings dialog.
        androidx.test.espresso.Espresso.pressBack()

        // Leave the channel made private (its conversion gave it a key, which the leave's revoke
        // needs); as the network's admin it is still offered to join.
        selectChannel("banter")
        openChannelSettings()
        settingsClick("Leave channel")
        // After leaving, the channel must be gone from the member list and listed among channels
        // the user can join.
        waitState { s -> s.memberChannels.none { it.displayName == "banter" } && s.unjoinedChannels.any { it.displayName == "banter" } }
        addMenu("Browse channels")
        compose.onNodeWithText("Join banter").performClick()
        waitState { channel("banter") != null }
        // Favorites are pinned first in the sidebar: the favorite sits under Favorites, above Channels.
        openDrawer()
        waitText("# banter")
        // Takes the last node with this text, then its top edge in root coordinates, for comparing
        // vertical order.
        fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().last().boundsInRoot.top
        assert(top("Favorites") < top("# banter") && top("# banter") < top("Channels"))
    }

    @Test
    fun membersAddRolePermsRemove() {
        createNetwork()
        val bob = seedPeer("Bob")
        createChannel("secret", private = true)
        openChannelSettings()
        // Add Bob appears only once the dialog has loaded the seeded peer.
        waitText("Add Bob")
        settingsClick("Add Bob")
        // The stored member value is checked as the exact string.
        waitState { channel("secret")!!.members[bob] == "7" }
        waitText("Remove Bob")
        // The Post controls are matched by position: Bob's index among the channel's member keys
        // is taken to pick his control.
        compose.onAllNodesWithText("Post")[channel("secret")!!.members.keys.indexOf(bob)].performScrollTo().performClick()
        waitState { channel("secret")!!.members[bob] == "6" }
        settingsClick("Make admin")
        waitState { channel("secret")!!.members[bob] == "63" }
        waitText("Bob (admin)")
        settingsClick("Remove Bob")
        waitState { bob !in channel("secret")!!.members }
        // Once removed, Bob is offered for adding again.
        waitText("Add Bob")
    }

    @Test
    fun categoriesCreateRenameSortCollapseMoveDeleteAndDrag() {
        createNetwork()
        createChannel("random", private = false)
        addMenu("Create category")
        dialogField("Category name").performTextInput("Work")
        compose.onNodeWithText("Save").performClick()
        waitState { s -> s.categories.any { it.displayName == "Work" } }
        androidx.test.espresso.Espresso.pressBack()
        // The single custom category. It fails if there are none or several.
        fun work() = store.state.value.categories.single { it.type == "custom" }

        // Move the channel into it from the channel settings.
        openChannelSettings()
        settingsClick("Move to Work")
        waitState { channel("random")!!.id in work().channelIds }
        // Once the channel is in Work, the settings offer to move it back.
        compose.onNodeWithText("Move to Channels").assertExists()
        androidx.test.espresso.Espresso.pressBack()

        openDrawer()
        compose.onNodeWithContentDescription("Work options").performClick()
        compose.onNodeWithText("Rename").performClick()
        dialogField("Category name").performTextClearance()
        dialogField("Category name").performTextInput("Jobs")
        compose.onNodeWithText("Save").performClick()
        waitState { work().displayName == "Jobs" }
        compose.onNodeWithContentDescription("Jobs options").performClick()
        compose.onNodeWithText("Sort alphabetically").performClick()
        waitState { work().sorting == "alpha" }
        // Waits for the menu to close so that the click below lands on the category header.
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText("Sort alphabetically").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Jobs").performClick()
        // Clicking the category header toggles it to collapsed.
        waitState { work().collapsed }

        // Drag the category up past Direct Messages and Channels; Favorites stays first.
        compose.onNodeWithText("Jobs").performTouchInput {
            down(center)
            repeat(20) { moveBy(androidx.compose.ui.geometry.Offset(0f, -30f)) }
            up()
        }
        // After the drag, the custom category must sit second, between Favorites and Channels.
        waitState { s -> s.categories.sortedBy { it.order }.map { it.type } == listOf("favorites", "custom", "channels", "direct_messages") }

        compose.onNodeWithContentDescription("Jobs options").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitState { s -> s.categories.none { it.type == "custom" } }
    }

    @Test
    fun groupMessageWithTwoUsers() {
        createNetwork()
        val bob = seedPeer("Bob")
        val carol = seedPeer("Carol")
        // The picker can list the peers only after the store has loaded them.
        waitState { s -> bob in s.users && carol in s.users }
        addMenu("Group message")
        compose.onNodeWithText("Bob").performClick()
        compose.onNodeWithText("Carol").performClick()
        compose.onNodeWithText("Start").performClick()
        waitState { s -> s.currentChannelId?.let { s.channel(it) }?.type == "G" }
        val gm = store.state.value.channel(store.state.value.currentChannelId!!)!!
        // The group holds the user and both peers, and no one else.
        assertEquals(setOf(graph.userId, bob, carol), gm.members.keys)
        waitText("Bob, Carol")
    }
}
