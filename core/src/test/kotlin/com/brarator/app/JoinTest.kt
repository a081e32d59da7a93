/*
 * Runs two NodeHost instances in one JVM over real UDP sockets to check invite joins, device
 * pairing, and the web API built over a node. node() gives each host its own folder and log
 * prefix, and just before starting it replaces the process-wide NetPlatform.sockets factory with
 * one that wraps each real channel in PinnedChannel bound to that node's loopback address. await
 * polls a condition every 250 ms for up to 60 s and, on timeout, fails with the last 40 log lines
 * of both nodes. tearDown closes web APIs, then hosts, and puts back the plain JVM factory.
 */
package com.brarator.app

import com.brarator.dag.trimName
import com.brarator.net.JvmUdpSocketFactory
import com.brarator.net.NetPlatform
import com.brarator.net.UdpSocketFactory
import com.brarator.platform.ApiRequest
import com.brarator.web.WebApi
import com.brarator.web.brarator.Ids
import com.brarator.web.brarator.LocalGuard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketOption
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.MembershipKey

/**
 * Two nodes in one process: A creates a network and hosts an invite, B joins with the link, and
 * messages cross both ways; or B pairs as one of A's devices. Each node binds the fixed mesh port on a loopback address of its own
 * (127.0.0.1 and 127.0.0.2, IPv4 only), so the two never share a socket.
 */
class JoinTest {
    /**
     * Each node and each web API gets its own folder under this, removed after the test.
     */
    @get:Rule val dir = TemporaryFolder()

    /**
     * Hosts and web APIs are kept only so tearDown can close them.
     */
    private val hosts = ArrayList<NodeHost>()
    private val apis = ArrayList<WebApi>()
    /**
     * Both nodes log into this list from their own threads, so every access is synchronized on it.
     */
    private val lines = ArrayList<String>()

    @After fun tearDown() {
        // runCatching keeps one failing close from skipping the others or the factory reset.
        apis.forEach { runCatching { it.close() } }
        hosts.forEach { runCatching { it.close() } }
        // The factory is global, so without this reset later tests would still get pinned binds.
        NetPlatform.sockets = JvmUdpSocketFactory()
    }

    @Test fun joinerBecomesMemberAndMessagesCrossBothWays() {
        val a = node("alice", "127.0.0.1")
        val b = node("bob", "127.0.0.2")
        // No multicast or broadcast on loopback: B is told where A listens.
        b.endpoints.addManual("127.0.0.1:54345", null)

        // The second element of the returned pair is not needed; !! fails the test if creation
        // returned null.
        val (network, _) = a.node.createNetwork("lab", "general")!!
        val link = a.join.host(network, 3, "bob")
        // join only reports that the join started; completion is awaited next.
        assertTrue(b.join.join(link))
        // A join is done only when B lists the network with its key, sees two members and reports
        // the join completed.
        await("B becomes a member with the network key") {
            b.repository.networks().any { it.id.contentEquals(network) && it.hasKey } &&
                b.repository.networkMembers(network).size == 2 && b.join.lastJoinCompleted
        }

        // The first channel is the one created with the network, named "general" above.
        val channel = a.repository.channels(network).first().id
        assertTrue(a.node.sendMessage(channel, "hello bob"))
        await("A's message reaches B") { b.repository.posts(channel, 10).any { it.message == "hello bob" } }
        assertTrue(b.node.sendMessage(channel, "hi alice"))
        await("B's answer reaches A") { a.repository.posts(channel, 10).any { it.message == "hi alice" } }
    }

    @Test fun inviterSeesTheJoinersUsername() {
        val a = node("alice", "127.0.0.1")
        val b = node("bob", "127.0.0.2")
        b.endpoints.addManual("127.0.0.1:54345", null)
        val api = api(a)
        val (network, _) = a.node.createNetwork("lab", "general")!!
        // No assigned name, as the shell's `invite` mints it: the name can only come from bob.
        assertTrue(b.join.join(a.join.host(network, 3)))
        // Matched by B's person hash, so the username shown must have come from B's own profile.
        await("A lists B under his username") {
            a.repository.networkMembers(network).any { it.hash.contentEquals(b.node.myPersonHash) && it.username == "bob" }
        }
        // The quoted form matches the JSON string value, not a substring of another field.
        await("A's web API names B") { get(api, "/api/users").contains("\"bob\"") }
    }

    @Test fun pairedDeviceAnswersAsItsPersonWithoutRestart() {
        val a = node("alice", "127.0.0.1")
        val d = node("phone", "127.0.0.2")
        d.endpoints.addManual("127.0.0.1:54345", null)
        val api = api(d)
        // Before pairing, D's web API reports D's own user id.
        assertTrue(get(api, "/api/auth/me").contains("\"id\":\"${Ids.of(d.node.myUserHash)}\""))
        assertTrue(d.join.join(a.join.hostPairing()))
        // A can answer only after the pairing request has reached it.
        await("A shows the pairing request") { a.invites.pendingPairings().isNotEmpty() }
        assertTrue(a.invites.answerPairing(d.node.myUserHash, true))
        // Approval makes D take on A's person hash.
        await("D adopts A's person") { d.node.myPersonHash.contentEquals(a.node.myPersonHash) }
        // The same WebApi instance, never rebuilt, must now report A's person.
        assertTrue(get(api, "/api/auth/me").contains("\"id\":\"${Ids.of(a.node.myPersonHash)}\""))
    }

    /**
     * 29 ASCII bytes plus the emoji's 4 UTF-8 bytes make 33, over the 32-byte limit; the surrogate
     * pair is dropped whole, leaving 29 characters.
     */
    @Test fun aDeviceNameCutAtThe32ByteLimitKeepsWholeCharacters() =
        assertEquals("a".repeat(29), trimName("a".repeat(29) + "\uD83D\uDE00"))

    @Test fun webApiRestartsAfterAnotherPersonPosted() {
        val a = node("alice", "127.0.0.1")
        val b = node("bob", "127.0.0.2")
        b.endpoints.addManual("127.0.0.1:54345", null)
        val (network, _) = a.node.createNetwork("lab", "general")!!
        assertTrue(b.join.join(a.join.host(network, 3, "bob")))
        await("B becomes a member with the network key") {
            b.repository.networks().any { it.id.contentEquals(network) && it.hasKey } &&
                b.repository.networkMembers(network).size == 2 && b.join.lastJoinCompleted
        }
        // Both WebApi instances below share this folder, so the second starts from what the first
        // left.
        val web = dir.newFolder()
        // Created and closed at once, so B's post arrives while no web API is running over A.
        WebApi(web, a, {}, LocalGuard.appOrigin("appassets.androidplatform.net")).close()
        val channel = a.repository.channels(network).first().id
        assertTrue(b.node.sendMessage(channel, "while you were away"))
        await("B's message reaches A") { a.repository.posts(channel, 10).any { it.message == "while you were away" } }
        val api = WebApi(web, a, {}, LocalGuard.appOrigin("appassets.androidplatform.net")).also { apis += it }
        // The restarted API's sync must include the post made while it was closed.
        assertTrue(get(api, "/api/sync").contains("while you were away"))
    }

    @Test fun aMentionThatEndsASentenceCountsInTheWebApi() {
        val a = node("alice", "127.0.0.1")
        val b = node("bob", "127.0.0.2")
        b.endpoints.addManual("127.0.0.1:54345", null)
        val api = api(b)
        val (network, _) = a.node.createNetwork("lab", "general")!!
        assertTrue(b.join.join(a.join.host(network, 3, "bob")))
        await("B becomes a member with the network key") {
            b.repository.networks().any { it.id.contentEquals(network) && it.hasKey } &&
                b.repository.networkMembers(network).size == 2 && b.join.lastJoinCompleted
        }
        val channel = a.repository.channels(network).first().id
        await("B's web API lists general") { get(api, "/api/sync").contains(Ids.of(channel)) }
        // Headers of a same-origin request from the app's page, which the join POST carries.
        val page = mapOf("origin" to "https://appassets.androidplatform.net", "sec-fetch-site" to "same-origin", "host" to "appassets.androidplatform.net")
        assertEquals(200, api.handle(ApiRequest("POST", "/api/channels/${Ids.of(channel)}/join", "", page, ByteArray(0))).status)
        await("B is in general") { get(api, "/api/sync").contains("\"is_member\":true") }
        // The mention ends with a period, which must not become part of the name for it to count.
        assertTrue(a.node.sendMessage(channel, "welcome @bob."))
        await("B's web API counts the mention and notifies it") {
            get(api, "/api/sync").let { it.contains("\"mention_count\":1") && it.contains("\"kind\":\"mention\"") }
        }
    }

    /** A web API over [host], as the app builds it. */
    private fun api(host: NodeHost): WebApi =
        WebApi(dir.newFolder(), host, {}, LocalGuard.appOrigin("appassets.androidplatform.net")).also { apis += it }

    private fun get(api: WebApi, path: String): String {
        val r = api.handle(ApiRequest("GET", path, "", mapOf("host" to "appassets.androidplatform.net"), ByteArray(0)))
        assertEquals(200, r.status)
        // A response carries its body either as a stream or as bytes; the stream is read when
        // present.
        return (r.stream?.readBytes() ?: r.body).toString(Charsets.UTF_8)
    }

    /** Builds and starts a node whose fixed-port sockets bind to [address]. */
    private fun node(name: String, address: String): NodeHost {
        // Lines are prefixed with the node name so the timeout dump tells the two nodes apart.
        val log: (String) -> Unit = { line -> synchronized(lines) { lines.add("$name $line") } }
        val host = NodeHost(dir.newFolder(name), name, "", "", log)
        hosts += host
        val local = InetAddress.getByName(address)
        val real = JvmUdpSocketFactory()
        // Set just before start, so this host's sockets are wrapped with its own address.
        NetPlatform.sockets = UdpSocketFactory { family -> PinnedChannel(real.open(family), local) }
        host.start()
        return host
    }

    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) {
                // Only the last 40 lines keep the failure message short.
                val tail = synchronized(lines) { lines.takeLast(40).joinToString("\n") }
                throw AssertionError("timed out: $what\n$tail")
            }
            Thread.sleep(250)
        }
    }

    /**
     * A channel whose wildcard bind on a fixed port goes to [local] instead; the IPv6 one refuses,
     * so the node runs on IPv4. Every other call goes to [inner].
     */
    private class PinnedChannel(private val inner: DatagramChannel, private val local: InetAddress) :
        DatagramChannel(inner.provider()) {
        override fun bind(address: SocketAddress?): DatagramChannel {
            val a = address as? InetSocketAddress
            if (a != null && a.address.isAnyLocalAddress && a.port != 0) {
                // Refusing the IPv6 wildcard makes the node fall back to IPv4, the only family
                // pinned here.
                if (a.address !is java.net.Inet4Address) throw IOException("IPv4 only in this test")
                inner.bind(InetSocketAddress(local, a.port))
            } else inner.bind(address)
            // Returning the wrapper, not inner, keeps later calls going through it.
            return this
        }
        /**
         * The remaining overrides hand each call to inner, returning the wrapper wherever the API
         * returns the channel.
         */
        override fun <T> setOption(name: SocketOption<T>, value: T): DatagramChannel { inner.setOption(name, value); return this }
        override fun <T> getOption(name: SocketOption<T>): T = inner.getOption(name)
        override fun supportedOptions(): MutableSet<SocketOption<*>> = inner.supportedOptions()
        override fun socket(): DatagramSocket = inner.socket()
        override fun isConnected(): Boolean = inner.isConnected
        override fun connect(remote: SocketAddress): DatagramChannel { inner.connect(remote); return this }
        override fun disconnect(): DatagramChannel { inner.disconnect(); return this }
        override fun getRemoteAddress(): SocketAddress? = inner.remoteAddress
        override fun receive(dst: ByteBuffer): SocketAddress? = inner.receive(dst)
        override fun send(src: ByteBuffer, target: SocketAddress): Int = inner.send(src, target)
        override fun read(dst: ByteBuffer): Int = inner.read(dst)
        override fun read(dsts: Array<ByteBuffer>, offset: Int, length: Int): Long = inner.read(dsts, offset, length)
        override fun write(src: ByteBuffer): Int = inner.write(src)
        override fun write(srcs: Array<ByteBuffer>, offset: Int, length: Int): Long = inner.write(srcs, offset, length)
        override fun getLocalAddress(): SocketAddress? = inner.localAddress
        override fun join(group: InetAddress, ni: NetworkInterface): MembershipKey = inner.join(group, ni)
        override fun join(group: InetAddress, ni: NetworkInterface, source: InetAddress): MembershipKey =
            inner.join(group, ni, source)
        /**
         * Closing the wrapper closes the real channel.
         */
        override fun implCloseSelectableChannel() = inner.close()
        /**
         * Blocking mode is set on the real channel, which does the actual I/O.
         */
        override fun implConfigureBlocking(block: Boolean) { inner.configureBlocking(block) }
    }
}
