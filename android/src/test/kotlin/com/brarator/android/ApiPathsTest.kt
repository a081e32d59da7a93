/*
 * Drives the node's web API through the app's three paths: RemoteApi over a bound NodeService, the
 * loopback debug HTTP port guarded by a token, and the WebView page bridge in MainActivity. Before
 * each test, startNode installs the keystore stub, starts NodeService, waits up to a minute for
 * the application's runtime, and then registers the service's binder so that later bindService
 * calls reach it. stopNode destroys the service after each test. FifoPipe swaps
 * ParcelFileDescriptor.createPipe for a named pipe, so RemoteApi's pipe readers block as they do
 * on a device. The bridge tests post messages through the page's JavaScript interface and read
 * each reply back from the last evaluated script.
 */
package com.brarator.android

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.brarator.platform.ApiRequest
import com.brarator.stubs.AndroidKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowWebView

/** The three ways the app reaches the node's web API: page bridge, loopback debug HTTP, bound service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApiPathsTest.FifoPipe::class])
class ApiPathsTest {
    /**
     * RemoteApi's pipes as on a device: a reader blocks until the writer writes or closes.
     * Robolectric's own pipe is a plain file, whose reader meets its end before the writer has run.
     */
    @Implements(ParcelFileDescriptor::class)
    class FifoPipe : ShadowParcelFileDescriptor() {
        companion object {
            @JvmStatic
            @Implementation(methodName = "createPipe")
            fun fifoPipe(): Array<ParcelFileDescriptor> {
                // createTempFile only reserves a unique path. The file is deleted so that mkfifo
                // can create the FIFO at that path, and deleteOnExit removes the FIFO when the JVM
                // ends.
                val fifo = File.createTempFile("pipe", "").apply { delete(); deleteOnExit() }
                // Needs an mkfifo command on the host. A nonzero exit makes check throw, so the
                // pipe is never silently replaced by a plain file.
                check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0)
                // The writing end first: opening a FIFO to read alone would wait for a writer.
                val write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
                // The order is read end first, then write end, as createPipe returns it. The
                // read-only open does not block because the read-write descriptor already counts
                // as a writer.
                return arrayOf(ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write)
            }
        }
    }

    /**
     * The application instance, whose runtime field becomes non-null once the node has started.
     */
    private val app = ApplicationProvider.getApplicationContext<BraratorApplication>()
    /**
     * Assigned in startNode before each test and destroyed in stopNode.
     */
    private lateinit var service: ServiceController<NodeService>

    @Before
    fun startNode() {
        // The device's Android Keystore, which the app's KeystoreSealer keeps its key in.
        AndroidKeyStore.install()
        val intent = Intent(app, NodeService::class.java)
        // Arguments 0 and 1 are the flags and start id handed to onStartCommand, which starts the
        // node.
        service = Robolectric.buildService(NodeService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 60_000
        // The runtime is set off the test thread, so the test polls every 50 ms for up to the 60 s
        // deadline, then fails through the assertion below.
        while (app.runtime == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertNotNull("node did not start", app.runtime)
        // What the system hands a client that binds NodeService.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, NodeService::class.java), service.get().onBind(intent),
        )
    }

    @After
    fun stopNode() {
        // Tears down each test's node so the next test starts a fresh one.
        service.destroy()
    }

    @Test(timeout = 90_000)
    fun remoteApiCreatesAndListsANetwork() {
        // bind only asks for the connection. Robolectric delivers the connection callback on the
        // main looper, so the idle below must run before any call.
        val remote = RemoteApi(app).also { it.bind() }
        shadowOf(Looper.getMainLooper()).idle()
        // Each call carries the page origin, as the bridge would send it, and a JSON content type.
        fun call(method: String, path: String, body: String = ""): Pair<Int, String> {
            val headers = mapOf("content-type" to "application/json", "origin" to UiBridge.ORIGIN)
            val r = remote.handle(ApiRequest(method, path, "", headers, body.toByteArray()))
            // A streamed response is read to its end from the pipe. Otherwise the fixed body is
            // used. Both are decoded as UTF-8.
            return r.status to (r.stream?.use { it.readBytes() } ?: r.body).toString(Charsets.UTF_8)
        }
        val (created, answer) = call("POST", "/api/networks", """{"name":"lab"}""")
        // The response text is the assertion message, so a failure shows the node's answer.
        assertEquals(answer, 200, created)
        val id = JSONObject(answer).getString("network_id")
        val (listed, networks) = call("GET", "/api/networks")
        assertEquals(200, listed)
        // A plain substring check: the new id only has to appear somewhere in the listing's JSON.
        assertTrue(networks, id in networks)
        remote.unbind()
    }

    @Test(timeout = 90_000)
    fun debugApiAnswersOnlyWithTheToken() {
        // The debug token the node wrote into its files directory, trimmed of its trailing
        // newline.
        val token = File(app.filesDir, "debug-token").readText().trim()
        fun get(token: String?): Pair<Int, String> {
            val c = URL("http://127.0.0.1:${DebugApi.PORT}/api/auth/me").openConnection() as HttpURLConnection
            c.connectTimeout = 5_000
            c.readTimeout = 30_000
            if (token != null) c.setRequestProperty("X-BraraTor-Token", token)
            return try {
                // HttpURLConnection throws on inputStream for 4xx and 5xx responses, so the body
                // is read only below 400, and rejected requests yield an empty string.
                c.responseCode to (if (c.responseCode < 400) c.inputStream.readBytes().toString(Charsets.UTF_8) else "")
            } finally {
                // disconnect runs on success and on failure, so no socket stays open into the next
                // request.
                c.disconnect()
            }
        }
        val (status, me) = get(token)
        assertEquals(me, 200, status)
        assertTrue(me, JSONObject(me).has("id"))
        // Without the header the API refuses with 401.
        assertEquals(401, get(null).first)
        // A forged token of the same length that differs only in its first character: for example,
        // "a3f…" becomes "b3f…" and any other first character becomes 'a'.
        assertEquals(401, get((if (token[0] == 'a') 'b' else 'a') + token.drop(1)).first)
    }

    @Test(timeout = 90_000)
    fun recreatedWithoutWebViewStateTheActivityLoadsTheStartPage() {
        // Without a current WebView package MainActivity would not take the WebView path. The same
        // setup appears in the other bridge tests.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.43" })
        // Saved state from an activity whose WebView saved nothing, as after its renderer died.
        Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()).use { controller ->
            val webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // An empty saved Bundle still counts as a recreation, yet the activity must load the
            // start page itself.
            assertEquals("https://appassets.androidplatform.net/", shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test(timeout = 90_000)
    fun pageMessageReachesTheNodeThroughTheBridge() {
        // Robolectric reports no WebView package; a current one lets MainActivity take the WebView path.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.43" })
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            val page = shadowOf(webView)
            assertEquals("https://appassets.androidplatform.net/", page.lastLoadedUrl)
            // The object MainActivity registered on the WebView under the bridge's name.
            val bridge = page.getJavascriptInterface(UiBridge.BRIDGE_NAME)!!
            // postMessage is reached by reflection because only the object's runtime class is
            // known here. Making it accessible lets the call go through whatever that class's
            // visibility is.
            val post = bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            // The fetch shim's message (its id under the key UiBridge reads) and the reply the page gets.
            fun fetch(id: Long, method: String, path: String, body: String = ""): Pair<Int, String> {
                // The body travels Base64-encoded without line breaks, as the reply's body does.
                val message = JSONObject().put("", id).put("method", method).put("path", path)
                    .put("body", Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP))
                post.invoke(bridge, message.toString())
                // Replies arrive asynchronously through evaluateJavascript, so the test polls for
                // up to 30 s.
                val deadline = System.currentTimeMillis() + 30_000
                var reply: JSONObject? = null
                // The loop runs until the last evaluated script carries this message's id. A stale
                // reply from an earlier fetch, such as id 7 while waiting for 8, keeps it polling,
                // and optLong's -1 covers a missing id.
                while (reply?.optLong("", -1) != id && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20)
                    // Runs tasks posted to the main thread, where the reply's script is evaluated.
                    shadowOf(Looper.getMainLooper()).idle()
                    // The script is a call whose argument is a JSON string literal. The text
                    // between the first "(" and the last ")" is wrapped in brackets, parsed as a
                    // one-element array, and that string is parsed again as the reply object.
                    reply = page.lastEvaluatedJavascript?.let {
                        JSONObject(JSONArray("[" + it.substringAfter("(").substringBeforeLast(")") + "]").getString(0))
                    }
                }
                assertEquals("no reply to the page", id, reply?.optLong("", -1))
                // The reply's body is decoded from Base64 and turned back into the response text.
                return reply!!.getInt("status") to String(Base64.decode(reply.getString("body"), 0))
            }
            val (status, me) = fetch(7, "GET", "/api/auth/me")
            assertEquals(me, 200, status)
            assertTrue(me, JSONObject(me).has("id"))
            // The native channel: the Wi-Fi Direct setting switched off.
            val (changed, setting) = fetch(8, "PUT", "/api/android/wifi-direct", """{"enabled":false}""")
            assertEquals(setting, 200, changed)
            assertEquals(false, JSONObject(setting).getBoolean("enabled"))
        }
    }

    @Test(timeout = 90_000)
    fun pageFromAnotherOriginChangesNothingThroughTheBridge() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.43" })
        // Switched on first, so a command served from the other page would show up as the setting
        // going off.
        WifiDirectSetting.setEnabled(app, true)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            val bridge = shadowOf(webView).getJavascriptInterface(UiBridge.BRIDGE_NAME)!!
            // The bridge now belongs to a page on a different origin than the app's asset host.
            webView.loadUrl("https://other.example/")
            val message = JSONObject().put("", 9L).put("method", "PUT").put("path", "/api/android/wifi-direct")
                .put("body", Base64.encodeToString("""{"enabled":false}""".toByteArray(), Base64.NO_WRAP))
            bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message.toString())
            // Served, the native command would switch the setting off within moments.
            val deadline = System.currentTimeMillis() + 3_000
            while (WifiDirectSetting.isEnabled(app) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue("the other origin's page switched the setting off", WifiDirectSetting.isEnabled(app))
        }
    }
}
