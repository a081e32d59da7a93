/*
 * Tests the web access rules. LocalGuard decides whether an API call is let through: null allows
 * it, and a status code refuses it. FetchAddressPolicy and UrlFetcher decide which addresses the
 * server may fetch from. The guard tests feed headers through a helper, and the address tests use
 * literal addresses. The last test runs a real loopback server to show that PublicOnly refuses
 * before connecting while Reference connects.
 */
package com.brarator.web

import com.brarator.web.brarator.LocalGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import kotlin.concurrent.thread

/** Who may call the API (the caller guard) and where the server may fetch (the address policy). */
class AccessPolicyTest {
    /**
     * Turns header pairs into the lookup check expects, matching names case-insensitively; an
     * absent header reads as null.
     */
    private fun LocalGuard.check(method: String, vararg headers: Pair<String, String>): Int? =
        check(method) { name -> headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second }

    @Test fun appGuardRefusesForeignWritesOnly() {
        val guard = LocalGuard.appOrigin("appassets.androidplatform.net")
        val own = "origin" to "https://appassets.androidplatform.net"
        // Writes pass from the app's own origin. A PUT passes when the host differs only in case
        // and in the default port 443.
        assertNull(guard.check("POST", own, "sec-fetch-site" to "same-origin"))
        assertNull(guard.check("PUT", "origin" to "https://APPASSETS.androidplatform.net:443"))
        // Reads pass even from a cross-site origin; only writes are guarded.
        assertNull(guard.check("GET", "origin" to "https://evil.example", "sec-fetch-site" to "cross-site"))
        assertEquals(403, guard.check("POST", "origin" to "https://evil.example"))
        // The app's own origin is refused for a DELETE when sec-fetch-site says same-site.
        assertEquals(403, guard.check("DELETE", own, "sec-fetch-site" to "same-site"))
        // An origin of "null" counts as foreign.
        assertEquals(403, guard.check("POST", "origin" to "null"))
    }

    @Test fun loopbackGuardChecksHostAndOrigin() {
        val guard = LocalGuard.loopback(5180)
        assertNull(guard.check("GET", "host" to "127.0.0.1:5180"))
        assertNull(guard.check("POST", "host" to "localhost:5180", "origin" to "http://localhost:5180"))
        // The Host header must be a loopback name with port 5180. A foreign or missing host gives
        // 400, and an origin on another port gives 403.
        assertEquals(400, guard.check("GET", "host" to "evil.example:5180"))
        assertEquals(400, guard.check("GET"))
        assertEquals(403, guard.check("POST", "host" to "[::1]:5180", "origin" to "http://localhost:5181"))
        assertTrue("Content-Security-Policy" in guard.securityHeaders("/api/sync"))
        // API responses get a Content-Security-Policy header, but file paths do not, whatever the
        // letter case.
        assertFalse("Content-Security-Policy" in guard.securityHeaders("/API/Files/abc"))
    }

    @Test fun onlyPublicAddressesPass() {
        for (a in listOf("127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1", "100.64.0.1", "0.0.0.0",
            "224.0.0.1", "255.255.255.255", "::", "::1", "fe80::1", "fc00::1", "ff02::1", "::ffff:10.0.0.1",
            "64:ff9b::a00:1", "2002:a00:1::", "2001:db8::1", "2001:0:4136::1")) {
            assertFalse(a, FetchAddressPolicy.isPublic(InetAddress.getByName(a)))
        }
        for (a in listOf("8.8.8.8", "1.1.1.1", "2606:4700::1111", "::ffff:8.8.8.8", "2002:808:808::")) {
            assertTrue(a, FetchAddressPolicy.isPublic(InetAddress.getByName(a)))
        }
        // One private answer among public ones refuses the host.
        val mixed = arrayOf(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("10.0.0.1"))
        // The resolver is a lambda here; one private address among the answers refuses the whole
        // host.
        assertNull(FetchAddressPolicy.resolvePublic("rebind.example", { mixed }))
    }

    @Test fun publicOnlyFetchNeverConnectsToALocalServer() {
        // Port 0 picks a free port. The three-second accept timeout ends the worker loop if
        // nothing else does.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 3000
            // Written by the worker and read after join, which makes the final count visible.
            var served = 0
            val worker = thread {
                try {
                    while (true) server.accept().use { s ->
                        served++
                        s.getInputStream().read(ByteArray(1024))
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 3\r\n\r\nPNG".toByteArray())
                    }
                } catch (_: SocketTimeoutException) {
                } catch (_: IOException) {
                }
            }
            val url = URI("http://127.0.0.1:${server.localPort}/a.png")
            // PublicOnly refuses the loopback address with an IOException before any connection is
            // made.
            val refused = try { UrlFetcher(FetchPolicy.PublicOnly, 2000).get(url).close(); null } catch (e: IOException) { e.message }
            assertEquals("address not allowed", refused)
            assertEquals(0, served)
            // Reference may fetch from loopback, and gets the stub server's reply.
            UrlFetcher(FetchPolicy.Reference, 2000).get(url).use { r ->
                assertEquals(200 to "image/png", r.status to r.contentType)
                assertEquals("PNG", r.body.readBytes().toString(Charsets.UTF_8))
            }
            // Closing the server makes accept throw, so the worker ends and join returns.
            server.close()
            worker.join()
            assertEquals(1, served)
        }
    }
}
