/*
 * Exercises WebApi end to end. One NodeHost is started once in a temporary directory, and a WebApi
 * is built over it with a guard for the app's origin. Each test sends ApiRequests through handle
 * with the same headers the page sends. The class setup creates a network and a channel through
 * the API itself, and posts from different tests accumulate in that one channel. Replies are
 * decoded to text and read with a loose regex rather than a JSON parser.
 */
package com.brarator.web

import com.brarator.app.NodeHost
import com.brarator.crypto.CryptoInstaller
import com.brarator.platform.ApiRequest
import com.brarator.web.brarator.Ids
import com.brarator.web.brarator.LocalGuard
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** One main job per controller, through [WebApi.handle] over a started node, asked as the app asks. */
class WebApiTest {
    /** A status and its body text. */
    class Reply(val status: Int, val text: String, val headers: Map<String, String>) {
        /**
         * Takes the first "key": anywhere in the text, nested objects included, and returns a
         * quoted string's contents or a bare token up to the next comma, brace or bracket. An
         * empty string comes back as two quote marks because ifEmpty falls back to the whole
         * match. For "saved":false, the result is "false".
         */
        fun field(key: String): String? =
            Regex("\"$key\":(\"([^\"]*)\"|[^,}\\]]+)").find(text)?.let { it.groupValues[2].ifEmpty { it.groupValues[1] } }
    }

    /**
     * Shared by all tests for the life of the class; set in start before any test runs.
     */
    companion object {
        private lateinit var dir: File
        private lateinit var host: NodeHost
        private lateinit var api: WebApi
        private lateinit var network: String
        private lateinit var channel: String

        /** The headers UiBridge pins on every fetch from the page. */
        private val app = mapOf(
            "origin" to "https://appassets.androidplatform.net",
            "sec-fetch-site" to "same-origin",
            "host" to "appassets.androidplatform.net",
        )

        fun call(
            method: String, path: String, json: String? = null, query: String = "",
            type: String = "application/json", body: ByteArray? = null, headers: Map<String, String> = app,
        ): Reply {
            // A copy, so the default app map is never modified.
            val h = HashMap(headers)
            // The content type is sent only with a body, so bodiless calls carry none.
            if (json != null || body != null) h["content-type"] = type
            // A raw body wins over json, and with neither an empty array is sent.
            val r = api.handle(ApiRequest(method, path, query, h, body ?: json?.toByteArray() ?: ByteArray(0)))
            // Streamed responses are drained here, so every Reply holds the full body text.
            return Reply(r.status, (r.stream?.readBytes() ?: r.body).toString(Charsets.UTF_8), r.headers)
        }

        @BeforeClass @JvmStatic fun start() {
            // The default crypto is installed before the node is created or started.
            CryptoInstaller.installDefault()
            dir = Files.createTempDirectory("webapi").toFile()
            host = NodeHost(File(dir, "node"), "alice", "Alice", "", {})
            host.start()
            // The guard is built for the same host as the origin and host headers in app.
            api = WebApi(File(dir, "web").apply { mkdirs() }, host, {}, LocalGuard.appOrigin("appassets.androidplatform.net"))
            // The network and channel come from the API itself, and every post() lands in this
            // channel.
            network = call("POST", "/api/networks", """{"name":"Team","username":"alice"}""").field("network_id")!!
            channel = call("POST", "/api/channels", """{"name":"dev","network_id":"$network"}""").field("id")!!
        }

        @AfterClass @JvmStatic fun stop() {
            // The API is closed before the node it uses, and then the temporary directory goes.
            api.close()
            host.close()
            dir.deleteRecursively()
        }
    }

    private fun post(message: String) = call("POST", "/api/channels/$channel/posts", """{"message":"$message"}""").field("id")!!

    /**
     * Syncing from cursor 0 reports the current cursor, which a later sync can start from.
     */
    private fun cursor() = call("GET", "/api/sync", query = "cursor=0").field("cursor")!!

    @Test fun authMeAndUsersNameTheNodesPerson() {
        val me = Ids.of(host.node.myPersonHash)
        val reply = call("GET", "/api/auth/me")
        assertEquals(me, reply.field("id"))
        assertEquals("true", reply.field("is_authenticated"))
        assertTrue(call("GET", "/api/users").text.contains("\"alice\""))
    }

    @Test fun createdNetworkIsListedAndHostsAnInviteLink() {
        val id = call("POST", "/api/networks", """{"name":"Other"}""").field("network_id")!!
        assertTrue(call("GET", "/api/networks").text.contains("\"id\":\"$id\""))
        val invite = call("POST", "/api/networks/$id/invites", """{"username":"bob","perms":3}""")
        assertEquals(200, invite.status)
        assertTrue(invite.field("link")!!.startsWith("https://"))
        assertEquals(400, call("POST", "/api/networks/$id/invites", """{"username":"Not Valid!"}""").status)
    }

    @Test fun postedMessageIsInTheChannelHistory() {
        val id = post("history line")
        // Long.MAX_VALUE as before takes the newest posts, so the one just made falls within the
        // limit of 5.
        val history = call("GET", "/api/channels/$channel/history", query = "before=9223372036854775807&limit=5")
        assertTrue(history.text.contains("\"id\":\"$id\""))
        val renamed = call("PUT", "/api/channels/$channel", """{"display_name":"Dev Team"}""")
        assertEquals("Dev Team", renamed.field("display_name"))
    }

    @Test fun reactPinAndSaveTogglePostState() {
        val id = post("toggle me")
        assertTrue(call("POST", "/api/posts/$id/react", """{"emoji":"tada"}""").text.contains("\"emoji\":\"tada\""))
        assertEquals("true", call("POST", "/api/posts/$id/pin").field("is_pinned"))
        assertEquals("true", call("POST", "/api/posts/$id/save").field("saved"))
        // A second save toggles the flag back off.
        assertEquals("false", call("POST", "/api/posts/$id/save").field("saved"))
        assertEquals(204, call("DELETE", "/api/posts/$id").status)
    }

    @Test fun syncReturnsWhatChangedAndWakesAWaitingPoll() {
        val before = cursor()
        val id = post("synced")
        val changed = call("GET", "/api/sync", query = "cursor=$before")
        assertTrue(changed.text.contains("\"id\":\"$id\""))
        var woken: Reply? = null
        // The poll starts from the cursor the previous sync returned, so it has nothing to return
        // until the late post.
        val poll = Thread { woken = call("GET", "/api/sync", query = "cursor=${changed.field("cursor")}") }.apply { start() }
        // Gives the poll time to start waiting before the late post is made.
        Thread.sleep(300)
        val late = post("late")
        // join makes the thread's write to woken visible here; if the poll has not returned within
        // 10 seconds, woken is still null and the !! fails the test.
        poll.join(10_000)
        assertTrue(woken!!.text.contains("\"id\":\"$late\""))
    }

    @Test fun uploadedFileIsServedBack() {
        val b = "b0undary"
        val form = "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n" +
            "Content-Type: image/png\r\n\r\nPNGDATA\r\n--$b--\r\n"
        // The file's content type is taken from the part, as the GET below shows.
        val up = call("POST", "/api/files", type = "multipart/form-data; boundary=$b", body = form.toByteArray())
        val file = call("GET", "/api/files/${up.field("file_id")}")
        assertEquals("PNGDATA", file.text)
        assertEquals("image/png", file.headers["Content-Type"])
        assertEquals(404, call("GET", "/api/files/nothing").status)
    }

    @Test fun searchFindsAPostAndRequiresQ() {
        val id = post("needle in haystack")
        // An uppercase query finds the lowercase post text.
        assertTrue(call("GET", "/api/search", query = "q=NEEDLE").text.contains("\"id\":\"$id\""))
        val missing = call("GET", "/api/search")
        assertEquals(400, missing.status)
        assertTrue(missing.text.contains("\"q\":[\"The q field is required.\"]"))
    }

    @Test fun settingsRoundTripAsRawJson() {
        assertEquals(204, call("PUT", "/api/settings", """{"theme": "dark"}""").status)
        // The settings text comes back as stored, spacing included, not re-serialized.
        assertEquals("""{"theme": "dark"}""", call("GET", "/api/settings").text)
    }

    @Test fun commandsListAndExecute() {
        assertTrue(call("GET", "/api/commands").text.contains("\"trigger\":\"shrug\""))
        val run = call("POST", "/api/commands/execute", """{"channel_id":"$channel","command":"/shrug hi"}""")
        assertEquals("true", run.field("handled"))
    }

    @Test fun accountStatusAndConnection() {
        // The custom status is trimmed.
        assertEquals("busy", call("PUT", "/api/status", """{"custom_status":" busy "}""").field("custom_status"))
        assertEquals("true", call("PUT", "/api/connection", """{"metered":true}""").field("metered"))
        assertEquals("true", call("GET", "/api/connection").field("metered"))
    }

    @Test fun devicesListThisPrimaryDeviceAndItsName() {
        assertEquals(200, call("POST", "/api/devices/name", """{"name":"phone"}""").status)
        val devices = call("GET", "/api/devices")
        assertEquals("true", devices.field("is_primary"))
        assertEquals("phone", devices.field("device_name"))
    }

    @Test fun peersAddAndRemoveAManualAddress() {
        assertEquals(200, call("POST", "/api/peers", """{"address":"127.0.0.1:54399"}""").status)
        assertTrue(call("GET", "/api/peers").text.contains("127.0.0.1:54399"))
        // DELETE takes the address in the query, not in a body.
        assertEquals(204, call("DELETE", "/api/peers", query = "address=127.0.0.1:54399").status)
        assertFalse(call("GET", "/api/peers").text.contains("127.0.0.1:54399"))
    }

    @Test fun joinRefusesANonInviteAndReportsIdle() {
        assertEquals(400, call("POST", "/api/join", """{"link":"https://example.com/x"}""").status)
        assertEquals("idle", call("GET", "/api/join").field("state"))
    }

    @Test fun directNeedsAKnownUserAndNotificationsList() {
        assertEquals(404, call("POST", "/api/direct", """{"user_id":"nobody"}""").status)
        assertEquals(200, call("GET", "/api/notifications").status)
        assertEquals(204, call("POST", "/api/notifications/read").status)
    }

    @Test fun idleActivityShowsMeAway() {
        val me = Ids.of(host.node.myPersonHash)
        assertEquals(204, call("POST", "/api/activity", """{"activity":"idle"}""").status)
        assertTrue(call("GET", "/api/sync", query = "cursor=0").text.contains("\"$me\":\"away\""))
        // Reset to active so later sync checks do not see this person away.
        call("POST", "/api/activity", """{"activity":"active"}""")
        assertTrue(call("GET", "/api/sync", query = "cursor=0").text.contains("\"$me\":\"online\""))
    }
}
