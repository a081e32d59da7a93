/*
 * Agrees with the other phone over UDP port 54399 whether the soak runs over Wi-Fi Direct and, if
 * it does, passes the group's name and password from host to client. exchange opens the socket and
 * starts a daemon receiver thread that passes each datagram to handle. handle records what it
 * accepts in a shared St, whose volatile fields the calling thread polls. The calling thread runs
 * a HELLO phase and then a credential phase, sending through send and pausing through nap and
 * linger. Its finally block stops the receiver before exchange returns.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicLong

/**
 * The LAN side channel for the soak's Wi-Fi Direct opt-in, run over UDP before
 * the soak itself starts.
 *
 *  - HELLO (type 22): each phone announces whether it wants the soak over
 *    Wi-Fi Direct and whether it has already heard the other phone.
 *  - P2P credential (type 23): when Wi-Fi Direct is on, the host sends the
 *    group's name and password; the client keeps the first one it receives.
 *  - Acknowledgement (type 24): the client confirms the credential, and only a
 *    confirmed credential is stored on the host.
 */
object SoakLan {

    /**
     * p2p is what this phone should soak over, credOk is true only when a credential was stored,
     * and note is a readable reason.
     */
    class Result(val p2p: Boolean, val credOk: Boolean, val note: String)

    /**
     * Bounds the HELLO phase and also the client's wait for a credential; CRED_MS bounds only the
     * host's wait for the acknowledgement.
     */
    private const val HELLO_MS = 60_000L
    private const val CRED_MS = 45_000L

    /** The Wi-Fi network, if any, so the side channel socket can be bound to it;
        null when there is none or the lookup fails. */
    private fun wifi(c: Context): Network? = try {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        // Takes the first network whose capabilities report Wi-Fi transport; a network with no
        // capabilities is skipped.
        cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    } catch (_: Throwable) { null }

    /**
     * Blocks the caller for up to about 60 s of HELLO plus up to 60 s for a credential and a 4 s
     * linger, so it must not run on the main thread.
     */
    fun exchange(c: Context, me: String, peerId: String?, peerIp: String, wantP2p: Boolean): Result {
        // Returns before any socket is opened, echoing wantP2p as the outcome with no credential.
        if (peerId == null || !Roles.isValid(peerId) || !Net.isIpv4Literal(peerIp)) {
            return Result(wantP2p, false, "the other phone's test id or LAN address is unknown")
        }
        // Only an explicit false from isInitiator makes this phone the host that creates the
        // credential.
        val host = Roles.isInitiator(me, peerId) == false
        val peer = Net.v4(peerIp)
        // A leftover credential must never be adopted: only what this exchange
        // delivers is trusted.
        P2pKeeper.deleteCred(c)

        val st = St()
        var opened: DatagramSocket? = null
        val sock = try {
            // Created unbound so reuseAddress can be set and the socket tied to the Wi-Fi network
            // before bind; a failing bindSocket is ignored and default routing applies.
            DatagramSocket(null as SocketAddress?).apply {
                opened = this
                reuseAddress = true
                wifi(c)?.let { n -> runCatching { n.bindSocket(this) } }
                bind(InetSocketAddress(LanProbe.PORT))
                // The 250 ms timeout lets the receiver wake up and recheck st.running.
                soTimeout = 250
            }
        } catch (e: Exception) {
            opened?.let { Net.closeQuietly(it) }
            return Result(wantP2p, false, "could not open the LAN side channel (UDP 54399): ${describe(e)}")
        }
        val rx = Thread({
            val buf = ByteArray(2048)
            while (st.running && !sock.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                // A timeout just loops; any other error, such as the socket being closed in
                // finally, ends the thread.
                try { sock.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { return@Thread }
                // An exception from handle or its reply only counts as dropped, so one bad
                // datagram never stops the receiver.
                try { handle(st, host, me, peerId, peer, p) { t, b -> send(me, peerId, sock, peer, t, b) } }
                catch (_: Exception) { st.dropped.incrementAndGet() }
            }
        }, "fieldtest-soak-lan")
        // A daemon thread never keeps the process alive if join times out.
        rx.isDaemon = true
        rx.start()

        try {
            Kit.log("soak: agreeing the soak with the other phone over the LAN (UDP 54399 to $peerIp); this phone wants it over ${if (wantP2p) "Wi-Fi Direct" else "the shared Wi-Fi"}")
            // 1. agree (HELLO until the peer's HELLO arrives; once heard, wait
            //    briefly for the peer to confirm it has heard this phone too)
            var lastHello = 0L
            var peerSeenAt = 0L
            val helloDeadline = now() + HELLO_MS
            while (now() < helloDeadline) {
                // Sends a HELLO at most once per second; its second flag tells the peer whether
                // this phone has heard it yet.
                if (now() - lastHello >= 1000) { lastHello = now(); send(me, peerId, sock, peer, 22, SoakSide.hello(wantP2p, st.peerHello != null)) }
                // Leaves early once the peer says it heard this phone, or 5 s after first hearing
                // the peer. If the peer is first heard at 10 s and never confirms, the loop ends
                // at about 15 s.
                st.peerHello?.let { if (peerSeenAt == 0L) peerSeenAt = now(); if (it.second) break else if (peerSeenAt != 0L && now() - peerSeenAt > 5_000) break }
                // An interrupt ends the wait.
                if (!nap(200)) break
            }
            val peerHello = st.peerHello
                ?: return Result(wantP2p, false, "no answer from the other phone over the LAN within 60 s")
            val p2pOn = SoakSide.p2p(wantP2p, peerHello.first)
            // Three more HELLOs with the heard flag set let a peer still waiting in its own loop
            // stop.
            repeat(3) { send(me, peerId, sock, peer, 22, SoakSide.hello(wantP2p, true)) }
            if (!p2pOn) {
                // Keeps sending HELLOs for about 4 s so a peer whose datagrams were lost still
                // gets the confirmation.
                linger(st) { send(me, peerId, sock, peer, 22, SoakSide.hello(wantP2p, true)) }
                return Result(false, false, "agreed over the LAN: the normal soak over the shared Wi-Fi (neither phone ticked 'Soak over Wi-Fi Direct')")
            }
            val reason = if (wantP2p && peerHello.first) "both phones" else if (wantP2p) "this phone" else "the other phone"
            // 2. agree the group's name + password over the LAN
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return Result(true, false, "$reason asked for Wi-Fi Direct, but this phone is older than Android 10 (no fixed-name group)")
            }
            val start = now()
            if (host) {
                // Host: deliver name+password and wait for the client's
                // acknowledgement -- only a confirmed credential is kept.
                val cred = P2pCred.random()
                var sent = 0L
                while (!st.acked && now() - start < CRED_MS) {
                    // Resends the credential, tagged 's', and a HELLO every 2 s until acknowledged
                    // or 45 s pass.
                    if (now() - sent >= 2_000) { sent = now(); send(me, peerId, sock, peer, 23, cred.body('s')); send(me, peerId, sock, peer, 22, SoakSide.hello(wantP2p, true)) }
                    if (!nap(200)) break
                }
                if (!st.acked) return Result(true, false, "$reason asked for Wi-Fi Direct; the other phone did not confirm the group's name and password over the LAN")
                P2pKeeper.writeCred(c, cred)
                return Result(true, true, "$reason asked for Wi-Fi Direct; this phone makes the group (${cred.name}); name and password passed over the LAN and confirmed")
            } else {
                var lastPoke = 0L
                // Waits up to 60 s, longer than the host's 45 s, and sends a HELLO each second
                // meanwhile.
                while (st.cred == null && now() - start < HELLO_MS) {
                    if (now() - lastPoke >= 1_000) { lastPoke = now(); send(me, peerId, sock, peer, 22, SoakSide.hello(wantP2p, true)) }
                    if (!nap(200)) break
                }
                val cred = st.cred
                    ?: return Result(true, false, "$reason asked for Wi-Fi Direct; no group name and password from the other phone over the LAN")
                P2pKeeper.writeCred(c, cred)
                // keep the receiver up a little longer so a credential the
                // host sends again is still acknowledged
                linger(st) { }
                return Result(true, true, "$reason asked for Wi-Fi Direct; this phone joins the group (${cred.name}); name and password received over the LAN")
            }
        } finally {
            // The order matters: stop the flag, wake any sleep, close the socket so a blocked
            // receive fails and the thread exits, then wait up to 1 s for it.
            st.running = false
            rx.interrupt()
            Net.closeQuietly(sock)
            runCatching { rx.join(1_000) }
            val dropped = st.dropped.get()
            if (dropped > 0) Kit.log("soak: $dropped datagram(s) on the LAN side channel ignored (not from the other phone, or malformed)")
        }
    }

    private fun now() = System.currentTimeMillis()
    /**
     * Returns false when interrupted; catching the exception also clears the thread's interrupt
     * status.
     */
    private fun nap(ms: Long): Boolean = try { Thread.sleep(ms); true } catch (_: InterruptedException) { false }

    private fun send(me: String, peerId: String, s: DatagramSocket, peer: InetAddress, type: Int, body: String) {
        // The body is wrapped with the recipient's id so the peer can reject messages not meant
        // for it; send errors are ignored.
        val p = TestPacket.encode(type, me, 0, now(), SideMsg.encode(peerId, body))
        runCatching { s.send(DatagramPacket(p, p.size, peer, 54399)) }
    }

    /**
     * Runs each about once per second for up to 4 s, so about four times, stopping early when the
     * exchange ends or the thread is interrupted.
     */
    private fun linger(st: St, each: () -> Unit) {
        val end = now() + 4_000
        while (now() < end && st.running) { each(); if (!nap(1_000)) return }
    }

    private fun handle(st: St, host: Boolean, me: String, peerId: String, peer: InetAddress,
                       p: DatagramPacket, reply: (Int, String) -> Unit) {
        val f = TestPacket.decode(p.data, p.length) ?: run { st.dropped.incrementAndGet(); return }
        if (f.type !in 22..24) return
        // This phone's own datagrams are skipped without being counted as dropped.
        if (f.id == me) return
        val src = p.address as? Inet4Address
        // Both the sender id and the IPv4 source address must match the peer; anything else is
        // counted as dropped.
        if (f.id != peerId || src == null || !src.address.contentEquals(peer.address)) {
            st.dropped.incrementAndGet(); return
        }
        val body = SideMsg.decode(f.payload) ?: run { st.dropped.incrementAndGet(); return }
        // Rejects messages addressed to another test id.
        if (body.to != me) { st.dropped.incrementAndGet(); return }
        when (f.type) {
            // HELLO
            22 -> SoakSide.parseHello(body.body)?.let { st.peerHello = it } ?: st.dropped.incrementAndGet()
            // group name and password, only accepted by the client
            23 -> {
                // The host never parses type 23, so one reaching it is counted as dropped.
                val c = if (!host) P2pCred.parse(body.body) else null
                if (c == null || c.first != 's') { st.dropped.incrementAndGet(); return }
                // Only the first credential is kept; later copies are still acknowledged so the
                // host stops resending.
                if (st.cred == null) st.cred = c.second
                reply(24, "u=s")
            }
            // acknowledgement of the credential
            24 -> {
                // only soak confirmations count
                if (host && body.body == "u=s") st.acked = true
                else st.dropped.incrementAndGet()
            }
        }
    }

    /**
     * State written by the receiver thread and read by the calling thread; the fields are volatile
     * so each poll sees the latest write.
     */
    private class St {
        @Volatile var running = true
        @Volatile var peerHello: Pair<Boolean, Boolean>? = null // (wants Wi-Fi Direct, has heard this phone)
        @Volatile var cred: P2pCred? = null
        @Volatile var acked = false
        /**
         * Counted on the receiver thread and read once in finally for the log line.
         */
        val dropped = AtomicLong()
    }
}
