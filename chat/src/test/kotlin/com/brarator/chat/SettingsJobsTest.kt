/*
 * Drives the app's Compose screens under Robolectric to check that profile, status, app settings
 * and network settings change both what is shown and what the app's stores hold. Each test begins
 * with createNetwork, which waits for the first screen, names a network "lab", waits for the
 * composer and returns the app graph, so later assertions can read stores as well as the screen.
 * The type helper finds a text field by text it currently shows and replaces its whole content.
 * Saves, renames and permission changes land asynchronously, so checks poll with waitUntil rather
 * than asserting at once.
 */
package com.brarator.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.brarator.chat.dagchat.dag.NetworkPerm
import com.brarator.chat.ui.theme.TextScale
import com.brarator.chat.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The own profile and status, the app's settings, and a network's settings, from the screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A fresh MainActivity is launched for every test, so each test starts from onboarding.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read on each use; its graph stays null until a network exists, which is why createNetwork
     * dereferences it only after the chat screen shows.
     */
    private val app get() = ApplicationProvider.getApplicationContext<BraratorApp>()

    private fun waitUntil(ms: Long = 60_000, cond: () -> Boolean) = compose.waitUntil(timeoutMillis = ms, condition = cond)
    /**
     * True while at least one node carries the text, so it also serves negated to wait for
     * something to disappear.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun createNetwork(): AppGraph {
        // The first screen can take up to five minutes to appear on a first run, hence the longer
        // wait than the 60 s default.
        waitUntil(300_000) { shown("Create network") }
        compose.onNode(hasSetTextAction()).performTextInput("lab")
        compose.onNodeWithText("Create network").performClick()
        waitUntil { shown("Message…") }
        return app.graph!!
    }

    /**
     * onNode demands exactly one match, so [label] must pick out a single editable field.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun profileStatusAndAppSettingsChangeWhatIsShown() {
        val graph = createNetwork()
        compose.onNode(hasSetTextAction()).performTextInput("hi")
        compose.onNodeWithContentDescription("Send").performClick()
        waitUntil { shown("hi") }

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit profile").performClick()
        type("First name", "Ada")
        type("Last name", "Lovelace")
        compose.onNodeWithText("Save").performClick()
        // Saving the names makes the post's author show as the full name.
        waitUntil { shown("Ada Lovelace") }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit profile").performClick()
        type("Status", "at lunch")
        compose.onNodeWithText("Set status").performClick()
        // The author's avatar opens the profile sheet, which shows the status.
        compose.onNodeWithText("AL").performClick()
        waitUntil { shown("at lunch") }
        // Back closes the profile sheet; waiting for the status to vanish confirms it closed
        // before the menu is used again.
        Espresso.pressBack()
        waitUntil { !shown("at lunch") }

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Username").performClick()
        // Choosing Username as the display setting makes the author show as the handle instead of
        // the full name.
        waitUntil { shown("@NewUser") && !shown("Ada Lovelace") }
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Large").performClick()
        // onNode fails unless exactly one toggleable node is on the screen; that toggle is checked
        // below through soundEnabled being false.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Mute applies to the open channel, so the check below reads isMuted for currentChannelId.
        compose.onNodeWithText("Mute").performScrollTo().performClick()
        // Lets the clicks settle so the settings flows hold their new values before they are read.
        compose.waitForIdle()
        assertEquals(ThemeMode.DARK, app.themeMode.value)
        assertEquals(TextScale.LARGE, app.textScale.value)
        assertFalse(graph.settings.settings.value.soundEnabled)
        assertTrue(graph.settings.isMuted(graph.chatStore.state.value.currentChannelId!!))
    }

    @Test
    fun networkSettingsRenameTheNetworkAndChangeAMembersPerms() {
        val graph = createNetwork()
        val net = graph.backend.activeNetwork!!
        compose.onNodeWithContentDescription("Channels").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        type("Network name", "Lab two")
        compose.onNodeWithText("Rename").performClick()
        // single also asserts the node knows exactly one network.
        waitUntil { graph.backend.availableNetworks().single().displayName == "Lab two" }
        compose.onNodeWithText("DMs").performScrollTo().performClick()
        // Member permissions are a bitmask; the DMs toggle must set the SEND_DMS bit for the own
        // user, and the !! fails the test if that user is not listed.
        waitUntil { graph.backend.getNetworkMembers(net)[graph.userId]!! and NetworkPerm.SEND_DMS != 0 }
        compose.onNodeWithText("Close").performClick()
        // After closing, the new name must be visible on the main screen too.
        waitUntil { shown("Lab two") }
    }

    @Test
    fun aProvisionedProfileKeepsItsAvatar() {
        val graph = createNetwork()
        // As startSession provisions a node with no profile row from an identity that has an avatar.
        graph.backend.provisionLocalProfile(graph.identity.username, avatarFileId = "0a1b2c")
        // The chat store's entry for the own user must carry the exact avatar id that was
        // provisioned.
        waitUntil { graph.chatStore.state.value.users[graph.userId]?.avatarFileId == "0a1b2c" }
    }
}
