package com.brarator.chat

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brarator.chat.dag.InviteLinks
import com.brarator.chat.sync.SyncService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/*
 * The two sides of scripts/chat-two-apps.sh: each runs in its own JVM and network namespace and
 * they meet through files in the directory named by -Dtwoapps.dir. Not run by `mvn verify`
 * (the class names end in neither Test nor Tests).
 */

private val dir get() = File(System.getProperty("twoapps.dir") ?: error("-Dtwoapps.dir is not set"))
private val app get() = ApplicationProvider.getApplicationContext<BraratorApp>()

/**
 * Waits for [cond] while the main looper's clock keeps pace with real time, as on a device, so
 * SyncService's delayed loops (sync ticks, heartbeat) run.
 */
private fun ComposeTestRule.until(ms: Long, cond: () -> Boolean) = waitUntil(timeoutMillis = ms) {
    Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    cond()
}

private fun ComposeTestRule.waitText(text: String, ms: Long = 180_000) = until(ms) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

private fun ComposeTestRule.waitFile(name: String): String {
    until(400_000) { File(dir, name).exists() }
    return File(dir, name).readText()
}

private fun put(name: String, text: String = "") {
    File(dir, "$name.tmp").writeText(text)
    File(dir, "$name.tmp").renameTo(File(dir, name))
}

/** The SyncService MainActivity asked for, created and started as the system would. */
private fun ComposeTestRule.startSyncService(): ServiceController<SyncService> {
    waitUntil(timeoutMillis = 60_000) { shadowOf(app).peekNextStartedService() != null }
    val intent = shadowOf(app).nextStartedService
    assertEquals(SyncService::class.java.name, intent.component!!.className)
    return Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
}

private fun SemanticsNodeInteractionsProvider.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithContentDescription("Send").performClick()
}

/**
 * Opens the invite screen from the network switcher and writes the link to [file]. The screen
 * closes once the rendezvous reports the join confirmed; a newcomer that got its keys over the
 * mesh instead sends no confirmation, so once [joined] is written the screen is closed by hand.
 */
private fun ComposeTestRule.invite(username: String, file: String, joined: String) {
    onNodeWithContentDescription("Channels").performClick()
    onNodeWithContentDescription("Invite").performClick()
    waitText("Create invite link")
    onNode(hasSetTextAction() and hasText("Username")).performTextInput(username)
    onNodeWithText("Create invite link").performClick()
    waitText(InviteLinks.BASE_URL)
    val link = onAllNodes(hasText(InviteLinks.BASE_URL, substring = true)).fetchSemanticsNodes()
        .single().config[SemanticsProperties.Text].single().text
    put(file, link)
    val open = { onAllNodesWithText("Invite to the network").fetchSemanticsNodes().isNotEmpty() }
    until(400_000) { !open() || File(dir, joined).exists() }
    if (open()) onNodeWithText("Close").performClick()
}

/** The first app: creates a network, invites from the screen, and is told of a mention by SyncService. */
@RunWith(RobolectricTestRunner::class)
class TwoAppsInviter {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun invitesTwiceAndIsNotifiedOfAMention() {
        compose.waitText("Create network", 300_000)
        compose.onNode(hasSetTextAction()).performTextInput("lab")
        compose.onNodeWithText("Create network").performClick()
        compose.waitText("Message…")
        val sync = compose.startSyncService()

        compose.invite("bob", "link1", "b1-joined")
        compose.send("hello from a")
        compose.waitText("hello from a")
        // In the background, a mention from the other app comes as a notification.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        put("a-away")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.until(300_000) {
            nm.allNotifications.any { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.contains("hello from b") == true }
        }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitText("hello from b")
        put("a-notified")

        compose.invite("carol", "link2", "b2-joined")
        compose.waitFile("b-done")
        sync.destroy()
    }
}

/** The second app: joins by pasting the link, then (a fresh install) by a VIEW intent of another. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TwoAppsJoiner {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var sync: ServiceController<SyncService>? = null

    @After
    fun stop() {
        sync?.destroy()
    }

    @Test
    fun a_joinsByPastingTheLink() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("Welcome", 300_000)
        sync = compose.startSyncService()
        compose.onNodeWithText("Join with an invite link").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(compose.waitFile("link1"))
        compose.onNodeWithText("Join").performClick()
        compose.waitText("Message…", 300_000)
        put("b1-joined")
        compose.waitText("hello from a")
        compose.waitFile("a-away")
        compose.send("@NewUser hello from b")
        compose.waitText("hello from b")
        compose.waitFile("a-notified")
    }

    @Test
    fun b_joinsByAViewIntentOfTheLink() {
        val link = Uri.parse(compose.waitFile("link2"))
        // The link opens the app through its manifest's intent filter.
        val target = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, link), 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link).setClassName(app, target.name))
        compose.until(300_000) { app.graph != null }
        sync = compose.startSyncService()
        compose.waitText("Message…", 300_000)
        put("b2-joined")
        compose.waitText("hello from b")
        put("b-done")
    }
}
