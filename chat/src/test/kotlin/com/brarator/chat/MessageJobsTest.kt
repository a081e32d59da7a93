package com.brarator.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.brarator.chat.core.id.Id
import com.brarator.chat.protocol.FileTransfer
import com.brarator.chat.protocol.FileWire
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat app's main job (create a network, then talk in it), the long-press actions on a post, the pinned and files panels, and opening attachments. */
@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitUntil(ms: Long = 60_000, cond: () -> Boolean) = compose.waitUntil(timeoutMillis = ms, condition = cond)
    private fun waitText(text: String, ms: Long = 60_000) = waitUntil(ms) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * First run: a fresh identity (UOV and McEliece keys) is made and the node's database opened from
     * assets/schema.sql; with no network yet the onboarding screen comes up. "Create network" → chat
     * screen on #general; returns the app's graph.
     */
    private fun createNetwork(): AppGraph {
        waitText("Welcome", 300_000)
        compose.onNode(hasSetTextAction()).performTextInput("lab")
        compose.onNodeWithText("Create network").performClick()
        waitText("Message…")
        return ApplicationProvider.getApplicationContext<BraratorApp>().graph!!.also { graph ->
            assertEquals("general", graph.chatStore.state.value.memberChannels.single().displayName)
        }
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        waitText(text)
    }

    /** Long-presses the post showing [text] in the timeline and picks [action] from its sheet. */
    private fun act(text: String, action: String) {
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.onNodeWithText(action).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun longPressReactsPinsSavesEditsMarksUnreadAndDeletes() {
        val graph = createNetwork()
        val store = graph.chatStore
        send("hello")
        // The first-run identity's profile names the author (not "Unknown").
        waitText("@NewUser")
        val post = store.state.value.postsById.values.single { it.message == "hello" }
        act("hello", "👍")
        waitText("👍 1")
        act("hello", "Pin")
        waitText("📌")
        act("hello", "Save")
        waitUntil { post.id in store.state.value.savedPosts }
        act("hello", "Mark as unread")
        // Own posts never count as unread; the channel's read mark moves back before the post.
        waitUntil { graph.backend.repository.getUserChannelState(graph.userId, post.channelId).lastReadSeq < post.createLocalSeq }
        act("hello", "Reply in thread")
        waitUntil { store.state.value.rhs == Rhs.Thread(post.id) }
        compose.onNodeWithContentDescription("Back").performClick()
        act("hello", "Edit")
        compose.onNode(hasSetTextAction() and hasText("hello")).performTextReplacement("hello, edited")
        compose.onNodeWithText("Save").performClick()
        waitText("hello, edited")
        act("hello, edited", "Delete")
        waitUntil { store.state.value.postsById.values.none { it.message.startsWith("hello") } }
    }

    @Test
    fun aNameThatBeginsWithABroadcastWordIsOneMention() {
        createNetwork()
        send("hi @allison")
        assertTrue(compose.onAllNodesWithText("@all").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aMentionThatEndsASentenceNamesTheUser() {
        val graph = createNetwork()
        // Bob, as a join would have stored him (profile, keyless User row, network perms).
        val pk = ByteArray(32).also { SecureRandom().nextBytes(it) }
        graph.backend.node.read { db ->
            db.exec("INSERT INTO User (PublicKeyHash) VALUES (?)", pk)
            db.exec("INSERT INTO UserProfile (PublicKeyHash, Username, FirstName, LocalSeq) VALUES (?, ?, ?, ?)", pk, "bob", "Bob", Long.MAX_VALUE / 2)
            db.exec("INSERT INTO NetworkACL (NetworkIdHash, UserHash, Perms) VALUES (?, ?, ?)", graph.backend.activeNetwork!!.bytes, pk, 7)
        }
        graph.backend.notifier.advance()
        waitUntil { Id.ofBytes(pk) in graph.chatStore.state.value.users }
        compose.onNode(hasSetTextAction()).performTextInput("hi @bob.")
        compose.onNodeWithContentDescription("Send").performClick()
        // The mention shows Bob's name, and counts for him.
        waitText("hi @Bob.")
        val channel = graph.chatStore.state.value.memberChannels.single().id
        assertEquals(1, graph.backend.chat.getChannelView(Id.ofBytes(pk), channel)!!.mentionCount)
    }

    private fun pick(name: String, bytes: ByteArray) {
        val context = ApplicationProvider.getApplicationContext<BraratorApp>()
        val file = File(context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(context, "com.brarator.chat.fileprovider", file)
        compose.onNodeWithContentDescription("Attach").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitText(name)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun aPickedFileThatCannotBeOpenedAddsNothing() {
        createNetwork()
        // The provider has no such file, so opening it throws.
        val uri = Uri.parse("content://com.brarator.chat.fileprovider/cache/picked/gone.csv")
        compose.onNodeWithContentDescription("Attach").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        send("still here")
        assertTrue(compose.onAllNodesWithText("gone.csv").fetchSemanticsNodes().isEmpty())
    }

    /** The next VIEW intent the app started (the pickers' GET_CONTENT intents may stand before it), read back as text. */
    private fun viewedText(): String {
        lateinit var view: Intent
        waitUntil { shadowOf(compose.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { view = it } != null }
        return compose.activity.contentResolver.openInputStream(view.data!!)!!.readBytes().decodeToString()
    }

    @Test
    fun attachmentsOpenAndPinnedAndFilesPanelsShowThem() {
        val mimes = shadowOf(MimeTypeMap.getSingleton())
        mapOf("png" to "image/png", "mp4" to "video/mp4", "csv" to "text/csv").forEach { (ext, type) -> mimes.addExtensionMimeTypeMapping(ext, type) }
        val graph = createNetwork()
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        pick("pic.png", png.toByteArray())
        // Tappable once the image has loaded (an image that failed to load has no size).
        waitUntil { compose.onAllNodesWithContentDescription("pic.png").fetchSemanticsNodes().any { it.size.width > 0 } }
        compose.onNodeWithContentDescription("pic.png").performClick()
        // The image viewer overlay comes up; a tap on it dismisses it.
        waitUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithContentDescription("Play/Pause").fetchSemanticsNodes().isEmpty())
        compose.onNode(isDialog()).performTouchInput { click() }
        waitUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        // A video opens in the player; its Open button hands the file's bytes to another app.
        pick("clip.mp4", "not really a video".toByteArray())
        waitUntil { compose.onAllNodesWithContentDescription("Play video").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Play video").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Play/Pause").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Open").performClick()
        assertEquals("not really a video", viewedText())
        compose.onNodeWithText("Close").performClick()
        waitUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        pick("notes.csv", "some,notes".toByteArray())
        waitText("notes.csv")
        compose.onNodeWithContentDescription("Open / download").performClick()
        assertEquals("some,notes", viewedText())

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Files").performClick()
        waitUntil { graph.chatStore.state.value.rhs == Rhs.Files }
        assertTrue(compose.onAllNodesWithText("notes.csv").fetchSemanticsNodes().size >= 2)
        compose.onNodeWithContentDescription("Back").performClick()

        send("pin me")
        act("pin me", "Pin")
        waitText("📌")
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Pinned messages").performClick()
        waitUntil { compose.onAllNodesWithText("pin me").fetchSemanticsNodes().size == 2 }
        assertEquals(Rhs.Pinned, graph.chatStore.state.value.rhs)
    }

    @Test
    fun aFilesChunksAreTakenOnlyAtTheirOwnIndex() {
        val node = createNetwork().backend.node
        val sender = FileTransfer()
        val data = ByteArray(20_000) { it.toByte() }
        val m = sender.offer(data)
        node.requestFile(FileWire.encodeManifest(m))
        fun deliver(index: Int, of: Int) = sender.serve(m.root, of)!!.let { (chunk, proof) -> node.onFileData(FileWire.encodeChunkData(m.root, index, chunk, proof)) }
        // Each chunk sent under the other's index is refused; under its own, the file assembles as offered.
        deliver(0, 1); deliver(1, 0); deliver(0, 0); deliver(1, 1)
        waitUntil { node.fileBytes(m.root) != null }
        assertArrayEquals(data, node.fileBytes(m.root))
    }

    @Test
    fun aLateCopyOfALoRaFragmentIsNotAnotherPacket() {
        val node = createNetwork().backend.node
        val a = node.loRaOutbound(1, ByteArray(1500) { 1 })
        // Another sender's first message under the same id, whose second fragment is lost.
        val b = node.loRaOutbound(1, ByteArray(1500) { 2 })
        val got = (a + a[1] + b[0]).flatMap { node.onLoRaFrame(it) }
        assertEquals(listOf(1500), got.map { it.size })
        assertTrue(got[0].all { it == 1.toByte() })
    }
}
