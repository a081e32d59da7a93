/*
 * Discovers and links peers over UDP on two fixed ports. It uses one IPv4 socket, one wildcard
 * IPv6 socket and one IPv6 socket per local address, and a daemon receive thread drains each
 * socket. Incoming datagrams are sorted by their leading bytes into STUN, sweep, recall, framed,
 * HELLO or bare logical traffic, and whole logical messages reach the host through onLogical.
 * Every outgoing datagram goes through sendRaw, which picks the socket (and so the IPv6 source)
 * and records the send for NAT observation. The host must call start first, then drive tick,
 * stunTick, sendHello and onNetworkChanged from its timers, and call stop or close to release
 * sockets, memberships and threads and persist what was learned.
 */
package com.brarator.net

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.LinkProfile
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.nio.channels.MembershipKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * UDP mesh transport: broadcast + multicast peer discovery and HELLO handshake.
 *
 * Multicast + broadcast + unicast HELLO announcements on a fixed port (54345,
 * IPv6 on 54346), a receive handler per socket, a bounded direct-peer cache,
 * LAN port sweeps, recall-probing, rendezvous broadcast and one IPv6 socket
 * per local address.
 */
@Suppress("DEPRECATION")
class UdpMeshTransport(
    private val localHash: () -> ByteArray?,
    private val onLogical: (peerId: String, bytes: ByteArray, origin: ByteArray) -> Unit,
    val endpoints: EndpointRegistry,
    private val log: (String) -> Unit,
) : AutoCloseable {

    /**
     * The IPv4 socket on 54345. It is null before start and after stop, and receiveLoop ends when
     * it reads null.
     */
    @Volatile private var socket: DatagramChannel? = null
    private var receiveThread: Thread? = null
    /**
     * Cleared first in stop so every receive loop and the rendezvous drainer wind down. start and
     * refreshV6Sockets read it as the lifecycle flag.
     */
    @Volatile private var running = false

    /**
     * Collects framed fragments per peer id and hands complete messages to onLogical. tick calls
     * its sweep with a 30,000 ms age.
     */
    private val reassembler = Reassembler(onLogical)

    /** What this transport has learned about its own public address. */
    val nat = NatObserver()
    /**
     * STUN requests leave through sendRaw like every other datagram, so they are counted and
     * sampled by nat. STUN responses are only recognised on the IPv4 receive loop.
     */
    val stun = StunClient({ data, target -> sendRaw(data, target, "stun") }, endpoints, log, nat)

    /** Reserved-port UDP sweep toward an explicit IPv4 target. */
    val sweeper = PortSweeper(
        { data, target -> sendRaw(data, target, "sweep-probe") },
        ::onSweepConnected,
        log,
    )

    /** IPv6 HELLO attempts started by an explicit invitation or a manual link. */
    val helloLinker = HelloLinker(
        ::sendLinkHello,
        ::onSweepConnected,
        log,
    )

    /**
     * Property initializers run in declaration order, so this block must stay below both sweeper
     * and helloLinker to see them set.
     */
    init {
        // One connection attempt per peer: once the sweeper links an owner over
        // IPv4, its IPv6 HELLO attempt is cancelled.
        sweeper.ownerLinked = { helloLinker.cancelOwnedBy(it, "linked over IPv4 instead") }
    }

    /** Recall memory, persisted in the endpoint database. */
    val recallMemory = RecallMemory(endpoints.database, log)

    /** Receiving side of recall-probing: decides which probes we answer. */
    val recallResponder = RecallResponder()

    /**
     * The wildcard IPv6 socket on 54346. It is null when IPv6 binding failed, and every IPv6 path
     * checks it before sending, joining or refreshing.
     */
    @Volatile private var socketV6: DatagramChannel? = null
    private var receiveThreadV6: Thread? = null

    /** Set to true when the running manual link is the IPv6 HELLO attempt. */
    @Volatile private var manualIsV6 = false

    /** IPv6 multicast memberships keyed by interface index, guarded by [v6Gate]. */
    private val v6Gate = Any()
    /**
     * Maps an interface index to its membership. joinMulticastV6 drops entries whose interface
     * vanished or whose key went invalid, and leaveMulticastV6 empties it.
     */
    private val v6Joined = LinkedHashMap<Int, MembershipKey>()
    // Every IPv6 socket bound to one local address. The map is replaced, never
    // mutated, under [boundGate]; readers take one volatile read and see a
    // complete set.
    private val boundGate = Any()
    /**
     * Because the whole map is swapped, sendRaw and v6SourceFor can read both keys and sockets
     * from one snapshot without locking, while refreshV6Sockets builds the replacement under
     * boundGate.
     */
    @Volatile private var v6Bound: Map<String, DatagramChannel> = LinkedHashMap()  // local → socket
    // Addresses we already said we could not bind, so a stable failure is
    // reported once.
    private val v6BindFailed = HashSet<String>()
    // The address we hand out; read on the send path without a lock.
    @Volatile private var v6Preferred: String? = null
    // Learned source addresses per peer.
    private val v6Sources = V6SourceTable()

    /** Set for the duration of a receive dispatch on an IPv6 socket, so a reply
     *  can go back out the socket that delivered the frame (see [sendRaw]). */
    private class RxContext(val socket: DatagramChannel, val local: String?, val peer: String?)
    /**
     * Each receive thread dispatches synchronously, so any send made inside that dispatch on the
     * same thread can find the socket, local address and peer key of the datagram being handled.
     * This covers a HELLO reply, a recall answer and onAuthenticatedFrom.
     */
    private val rxContext = ThreadLocal<RxContext>()

    /** Incremented whenever [stunTick] sees the set of local addresses change. */
    private val networkChangeCount = AtomicLong(0)
    /**
     * Lets the host notice local address changes detected by stunTick. The count only grows.
     */
    val networkChanges: Long get() = networkChangeCount.get()

    /** Which sources the reassembler trusts. */
    var trustedSource: ((String) -> Boolean)?
        get() = reassembler.trusted
        set(value) { reassembler.trusted = value }

    /** Our own NAT character, computed from what we observed. */
    fun natType(): NatType {
        // Combines our local IPv4 addresses, the public v4 endpoint learned by STUN, the public
        // mapping, the three NAT flags observed so far and our global IPv6 addresses into one
        // classification.
        val addrs = EndpointRegistry.localAddresses()
        val f = nat.flags(tickCount64())
        return NatTypePolicy.classify(
            NatInputs(
                addrs.filter { it is Inet4Address },
                endpoints.publicV4Endpoint?.address,
                endpoints.publicMapping,
                f.split,
                f.changed,
                f.unsolicited,
                addrs.filter { Stun.isGlobalV6(it) },
            ),
        )
    }

    /**
     * An authenticated connection came from [peerId]. Logs when that endpoint
     * reached us without being contacted first.
     */
    fun noteAuthenticated(peerId: String) {
        if (!peerId.startsWith("udp:")) return
        val ep = (peerId.substring("udp:".length).let { PexWire.parse(it) }) ?: return
        if (nat.noteAuthenticated(ep, tickCount64()))
            log("[NAT] ${DotNetIp.formatEndpoint(ep)} reached us without being contacted first: this connection is Open")
    }

    val reassemblerForTests: Reassembler get() = reassembler

    /**
     * A second call while running returns at once. The IPv4 bind is not caught, so its failure
     * propagates and leaves the transport stopped with no field changed.
     */
    fun start() {
        if (running) return
        val sock = bind(Stun.Port4, v6 = false)
        socket = sock
        growBuffers(sock)
        // SO_BROADCAST lets broadcast send() succeed.
        sock.setOption(StandardSocketOptions.SO_BROADCAST, true)
        // Engage the environment's multicast capability, held for the
        // transport's life. Acquired before the joins below.
        multicastHandle = try {
            // A failure to get the capability is swallowed and leaves the handle null; the
            // multicast joins below are still attempted.
            NetPlatform.environment.acquireMulticast()
        } catch (_: Exception) { null }
        // Join the IPv4 multicast group on every up IPv4 interface, not only the
        // one the default route names.
        joinMulticastOnEveryInterface(sock)
        // IPv6 socket, best-effort: a host with no IPv6 simply stays on IPv4.
        try {
            val v6 = bind(Stun.Port6, v6 = true)
            socketV6 = v6
            growBuffers(v6)
            // refreshV6Sockets returns immediately while running is false, so the flag must be
            // raised before that call. The assignment after this block raises it on the IPv4-only
            // path as well.
            running = true
            refreshV6Sockets()
            // The IPv6 group is joined only when the link profile allows IPv6 multicast. sendLanV6
            // checks the profile again on every send.
            if (LinkProfile.current.lanV6Multicast) log("[Net] IPv6 multicast joined on ${joinMulticastV6().size} interface(s).")
        } catch (e: Exception) {
            log("[Net] no IPv6 socket (${messageOf(e)}); IPv4 only.")
            // After this, every IPv6 path treats the host as IPv4-only.
            socketV6 = null
        }
        running = true
        // The per-address IPv6 sockets already got their threads from refreshV6Sockets. These two
        // loops cover the IPv4 socket and the wildcard IPv6 socket, the latter with no local
        // address in its RxContext.
        receiveThread = daemon("udp-mesh") { receiveLoop() }
        val wildcard = socketV6
        if (wildcard != null) receiveThreadV6 = daemon("udp-mesh-v6") { receiveLoopV6(wildcard, null) }
        log("[Net] UDP mesh listening on 54345" + if (socketV6 == null) "" else " (+ IPv6 54346)")
    }

    /**
     * running is cleared before any socket closes, so a receive loop woken by the close exits
     * instead of retrying. Link attempts are cancelled before their sockets go away.
     */
    fun stop() {
        running = false
        sweeper.cancel()
        helloLinker.cancelAll()
        try { socket?.close() } catch (_: IOException) {}
        socket = null
        try { socketV6?.close() } catch (_: IOException) {}
        socketV6 = null
        // Closing the per-address sockets ends their receive threads. Clearing v6BindFailed means
        // a later start reports bind failures afresh.
        synchronized(boundGate) {
            v6Bound.values.forEach { try { it.close() } catch (_: IOException) {} }
            v6Bound = LinkedHashMap()
            v6Preferred = null
            v6BindFailed.clear()
        }
        synchronized(v6Gate) { v6Joined.clear() }
        // Flush anything learned this session.
        recallMemory.save(Clock.nowMs(), true)
        try { multicastHandle?.close() } catch (_: Exception) {}
        multicastHandle = null
        synchronized(memberships) { memberships.clear() }
        endpoints.save()
    }

    /**
     * close delegates to stop, so a use block stops the transport. Repeated stops are tolerated
     * because every close is null-checked and every collection is simply emptied.
     */
    override fun close() = stop()

    /** Multicast capability held for the transport's life (null where there is none). */
    private var multicastHandle: AutoCloseable? = null

    // ── Direct peers (listen/connect-to config) ──────────────────────────────
    private val directPeers = ConcurrentHashMap<String, Long>()   // endpoint → last added

    /** Add unicast targets for peers known prior to / regardless of discovery. */
    fun addDirectPeers(endpoints: Iterable<String>) = endpoints.forEach { ep ->
        addDirectPeer(ep)
    }

    /** Add one direct peer, bounded by [MaxDirectPeers]. Existing peers refresh
     *  even at the cap. */
    private fun addDirectPeer(endpoint: String): Boolean {
        // The cap only blocks new endpoints. At 512 entries, a known endpoint still gets its
        // timestamp refreshed and returns true, while an unknown one returns false and is not
        // added. handlePexPayload ends its walk on that false.
        if (directPeers.size >= MaxDirectPeers && !directPeers.containsKey(endpoint)) return false
        directPeers[endpoint] = Clock.nowMs()
        return true
    }

    /** Direct peer endpoints, for peer-exchange gossip. */
    fun directPeers(): List<String> = directPeers.keys.toList()

    /** Expire stale direct peers and old fragments. Driven by host timer. */
    fun tick() {
        val now = Clock.nowMs()
        reassembler.sweep(30_000L)
        // A direct peer older than the expiry goes unless the registry still
        // holds it fresh; a timestamp in the future goes too.
        for ((ep, last) in directPeers.entries.map { it.key to it.value }) {
            // With the 1,800,000 ms expiry, an entry last added 1,900,000 ms ago goes unless
            // endpoints.isFresh still holds it. An entry stamped 2,000,000 ms ahead of now goes
            // regardless. The entries are copied to a list first so removal does not disturb
            // iteration.
            if (now - last > DirectPeerExpiryMs && !endpoints.isFresh(ep) ||
                last > DirectPeerExpiryMs + now
            ) directPeers.remove(ep)
        }
        // The registry expires its own entries using the same now.
        endpoints.expire(now)
    }

    /** An authenticated session came from [peerId]: confirm its endpoint and
     *  tell the link attempts that it answered. */
    fun onAuthenticatedFrom(peerId: String) {
        // Peer ids that do not parse are ignored entirely. A link-local IPv6 source has no key, so
        // it is neither confirmed nor recorded as a source, but the sweeper and HELLO linker are
        // still told it answered.
        val endpoint = parseEndpoint(peerId) ?: return
        val key = endpointKey(endpoint)
        if (key != null) {
            endpoints.confirm(key)
            val rx = rxContext.get()
            // The source table is fed only when this thread is dispatching a datagram from an IPv6
            // socket and that datagram's peer key equals this peer. This ensures the recorded
            // local address is the one this peer actually reached; calls from any other context
            // skip this step.
            if (endpoint.address is Inet6Address && rx != null && rx.peer == key)
                v6Sources.noteAuthenticated(key, rx.local, tickCount64())
        }
        sweeper.onHeardFrom(endpoint)
        helloLinker.onHeardFrom(endpoint)
    }

    // ── Receive ──────────────────────────────────────────────────────────────

    private fun receiveLoop() {
        // 65,536 bytes holds any UDP payload, so receive never truncates a datagram. The buffer is
        // reused for every receive, and each datagram's bytes are copied out.
        val buf = ByteBuffer.allocate(65536)
        while (running) {
            try {
                // socket is read on every pass, so stop ends the loop by clearing it even when a
                // receive had just returned.
                val sock = socket ?: break
                buf.clear()
                val source = sock.receive(buf) as InetSocketAddress   // blocks
                buf.flip(); val data = ByteArray(buf.remaining()); buf.get(data)
                // IPv4 peer ids take the form "udp:<address>:<port>", which parseEndpoint and
                // noteAuthenticated read back.
                val sourceHost = DotNetIp.format(source.address)
                val peerId = "udp:$sourceHost:${source.port}"

                // STUN responses, sweep probes and recall probes are handled and skipped before
                // NAT sampling. Only the remaining traffic counts as received for the NAT
                // observer.
                if (Stun.isStunResponse(data)) { stun.onResponse(source, data); continue }
                if (SweepWire.isSweep(data)) { sweeper.onDatagram(source, data); continue }
                if (RecallWire.isRecall(data)) { onRecallProbe(source, data); continue }

                // Every other datagram counts toward observed NAT state.
                nat.noteReceived(source, tickCount64(), endpoints.publicV4Endpoint?.address, localAddressesCached())

                // Frames are checked before HELLOs. Anything matching neither is passed up
                // unframed when its first byte is 13 to 16; every other datagram is dropped
                // silently.
                if (FrameWire.isFrame(data)) {
                    reassembler.offer(peerId, data)
                } else if (isHello(data)) {
                    handleHello(data, source, peerId)
                } else if (data.isNotEmpty() && data[0] in 13..16) {
                    // Bare logical bytes.
                    onLogical(peerId, data, NetRandom.bytes(16))
                }
            } catch (_: ClosedChannelException) {
                // ClosedChannelException is a subclass of IOException, so it must be caught first.
                // Otherwise a closed socket would be treated as a transient error and retried.
                break                                  // closed in stop(): clean exit
            } catch (_: IOException) {
                // A transient I/O error pauses 50 ms so a persistently failing socket does not
                // spin the thread. Once stopped, the loop skips the pause and exits at its test.
                if (running) Thread.sleep(50)
            } catch (e: Exception) {
                // Any other exception is logged and the loop keeps receiving.
                log("[Net] receive error: ${messageOf(e)}")
            }
        }
    }

    /** IPv6 receive loop for one socket. [local] is the local address this
     *  socket is bound to (null for the wildcard socket). Each datagram is
     *  dispatched with an [RxContext] so a reply can leave the same socket. */
    private fun receiveLoopV6(sock: DatagramChannel, local: String?) {
        val buf = ByteBuffer.allocate(65536)
        while (running) {
            try {
                buf.clear()
                // There is no STUN or sweep branch here, so on IPv6 sockets those kinds are
                // dropped unless they also look like frames, HELLOs or logical bytes. IPv6
                // receives are not sampled for NAT state.
                val source = sock.receive(buf) as InetSocketAddress   // blocks
                buf.flip(); val data = ByteArray(buf.remaining()); buf.get(data)
                // IPv6 peer ids bracket the host, as in "udp:[2001:db8::5]:54346". Link-local
                // hosts keep their scope suffix through v6Host.
                val peerId = "udp:[${v6Host(source.address)}]:${source.port}"
                // The context is set before dispatch and removed in the finally, which also runs
                // on the recall branch's continue. No later datagram or other code on this thread
                // sees a stale socket.
                rxContext.set(RxContext(sock, local, endpointKey(source)))
                try {
                if (RecallWire.isRecall(data)) { onRecallProbe(source, data); continue }
                if (FrameWire.isFrame(data)) {
                    reassembler.offer(peerId, data)
                } else if (isHello(data)) {
                    handleHello(data, source, peerId)
                } else if (data.isNotEmpty() && data[0] in 13..16) {
                    onLogical(peerId, data, NetRandom.bytes(16))
                }
                } finally { rxContext.remove() }
            } catch (_: ClosedChannelException) {
                break
            } catch (_: IOException) {
                if (running) Thread.sleep(50)
            } catch (e: Exception) {
                log("[Net] IPv6 receive error: ${messageOf(e)}")
            }
        }
    }

    /** (Re)bind the per-address IPv6 sockets to the addresses we hold now:
     *  sockets whose address is gone are closed, new addresses get a socket
     *  and a receive thread of their own. */
    private fun refreshV6Sockets() {
        // This is checked again inside the lock because stop may run between this test and taking
        // boundGate, and a refresh after stop must not bind new sockets.
        if (socketV6 == null || !running) return
        // Snapshot the live addresses before taking the lock.
        val locals = EndpointRegistry.localV6()
        // wanted is the subset of the snapshot that gets a socket of its own. preferred is the key
        // of the first advertised address, or null when none is advertised.
        val wanted = V6Sources.bindable(locals)
        // The address we give out.
        val preferred = V6Sources.advertised(locals)
            .map { V6Sources.key(it) }.firstOrNull()
        synchronized(boundGate) {
            if (socketV6 == null || !running) return
            val current = v6Bound
            // Identity is decided by key, so an address that is still present keeps its existing
            // socket and thread.
            val who = wanted.map { V6Sources.key(it) }.toHashSet()
            val next = LinkedHashMap<String, DatagramChannel>()
            var changed = false
            // Kept sockets are copied into next. Sockets for vanished addresses are closed, which
            // ends their receive threads through ClosedChannelException.
            for ((k, sock) in current) {
                if (k in who) { next[k] = sock; continue }
                try { sock.close() } catch (_: IOException) {}
                changed = true
                log("[Net] IPv6 socket for [$k]:54346 closed (address gone)")
            }
            // Failures for addresses no longer wanted are forgotten, so if such an address returns
            // and still cannot bind, it is reported again.
            v6BindFailed.retainAll(who)
            for (addr in wanted) {
                val k = V6Sources.key(addr)
                if (k in next) continue
                try {
                    // A socket enters next and gets its thread only after it is bound and its
                    // buffers are set. When the bind fails the address has no socket, and sendRaw
                    // falls back to the wildcard socket for it.
                    val ch = bindV6At(addr)
                    growBuffers(ch)
                    next[k] = ch; changed = true; v6BindFailed.remove(k)
                    // Its own drain thread: a frame arriving on this address is
                    // read, and answered, from this very socket.
                    daemon("udp-mesh-v6-addr") { receiveLoopV6(ch, k) }
                    log("[Net] IPv6 socket for [$k]:54346${if (k == preferred) " (the address we give out)" else ""}")
                } catch (e: Exception) {
                    // Reported once per address, not on every refresh.
                    if (v6BindFailed.add(k))
                        log("[Net] no IPv6 socket for [$k] yet (${messageOf(e)}); the kernel picks the source for it")
                }
            }
            // Publish the new set only when it changed.
            if (changed) v6Bound = next
            // v6Preferred is written on every refresh, so the advertised address follows the
            // current addresses even when no socket opened or closed.
            v6Preferred = preferred
        }
    }

    /**
     * Bind one IPv6 socket to one local address on port 54346, tied to that
     * address's network where the environment supports it.
     */
    private fun bindV6At(addr: java.net.InetAddress): DatagramChannel {
        // If any step after open throws, the channel is closed before the exception is rethrown,
        // so a failed bind leaves no open socket behind.
        val ch = NetPlatform.sockets.open(NetPlatform.INET6)
        try {
            // Address reuse and port sharing are left off on Windows.
            if (!isWindows) {
                ch.setOption(StandardSocketOptions.SO_REUSEADDR, true)
                allowPortSharing(ch)
            }
            // Best-effort: the address still has to bind if this fails.
            try { NetPlatform.environment.bindToNetworkOf(ch, addr) } catch (_: Exception) {}
            ch.bind(InetSocketAddress(addr, Stun.Port6))
            return ch
        } catch (e: Exception) {
            try { ch.close() } catch (_: IOException) {}
            throw e
        }
    }

    /** The local addresses we receive on right now. */
    fun boundV6Addresses(): List<String> = v6Bound.keys.toList()

    /** Which local source a datagram to [target] leaves from. */
    fun v6SourceFor(target: InetSocketAddress): String? =
        v6Sources.choose(target, v6Bound.keys, v6Preferred)

    /** On a change of local addresses forget the old public mapping, then
     *  refresh the IPv6 sockets and drive STUN. Called from the STUN timer. */
    fun stunTick(activeProfile: Boolean, unreached: Boolean) {
        // Returns before start and after stop. The fingerprint is the sorted list of formatted
        // addresses, so the same addresses enumerated in another order do not count as a change;
        // the first call only records it.
        if (socket == null) return
        val addrs = EndpointRegistry.localAddresses()
        val fingerprint = addrs.map { DotNetIp.format(it) }.sorted().joinToString(",")
        val previous = localFingerprint
        if (previous != null && fingerprint != previous) {
            // On a change, the public v4 endpoint, the NAT observations and STUN state are all
            // reset and the counter is bumped, so classification starts again from the new
            // network's samples.
            endpoints.forgetPublicV4()
            nat.networkChanged()   // the old mapping's observations are not ours anymore
            stun.networkChanged()
            networkChangeCount.incrementAndGet()
        }
        localFingerprint = fingerprint
        // IPv6 sockets are refreshed on every tick, not only on a detected change. STUN runs after
        // any reset, so its next exchange belongs to the new network.
        refreshV6Sockets()
        stun.tick(activeProfile, unreached)
    }

    /**
     * Null until the first stunTick has recorded the local addresses.
     */
    @Volatile private var localFingerprint: String? = null
    /**
     * Clock.nowMs of the last LAN sweep started from sendHello. onNetworkChanged resets it to 0.
     */
    @Volatile private var lastSweep = 0L

    /** Forces the next [sendHello] to sweep the LAN. Set on a network change. */
    @Volatile private var sweepDue = false
    /**
     * Time of the last refresh of localCache, on the tickCount64 clock.
     */
    private val localCacheAt = AtomicLong(0L)
    @Volatile private var localCache: List<java.net.InetAddress>? = null

    companion object {
        /**
         * 1,800,000 ms is 30 minutes. tick removes a direct peer not re-added within that time
         * unless the registry still holds it fresh.
         */
        const val DirectPeerExpiryMs = 1_800_000L
        private const val MaxDirectPeers = 512
        /**
         * Bound on helloRepliedAt. When it is full, entries past the 2,000 ms reply cooldown are
         * pruned before a new source is refused.
         */
        private const val MaxHelloReplyKeys = 4096
        /**
         * At most eight rendezvous sweeps wait in the queue; queueing a ninth drops the oldest.
         */
        private const val MaxQueuedRzvSweeps = 8
        /**
         * handlePexPayload reads at most this many entries from one peer-exchange payload.
         */
        const val PexTake = 64
        /** How long after a peer was last heard before it gets a repunch. */
        private const val QuietRepunchMs = 25_000L
        /**
         * Milliseconds a manual link waits for a STUN refresh before judging the target.
         */
        const val StunDemandWaitMs = 3000
        /**
         * The interval sendHello uses between LAN sweeps, unless no peers are known or a network
         * change forced a sweep.
         */
        private const val SweepIntervalMs = 25_000L
        private const val SweepPacingMs = 5

        /** HELLO layout: MAGIC(4) | kind(1) | hash(32).
         *  0 = announce, 1 = reply, 2 = nudge; announce and nudge get a reply. */
        private val HelloMagic = byteArrayOf(0x44, 0x48, 0x45, 0x4C)   // "DHEL"
        /**
         * The IPv4 group that every HELLO and rendezvous frame is sent to on port 54345, and the
         * group joined on each IPv4 interface.
         */
        private val MulticastGroup: InetAddress = InetAddress.getByAddress(byteArrayOf(0xEF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFA.toByte()))
        /**
         * The non-null assertion holds only because the literal parses. A parse failure would fail
         * initialization of the companion.
         */
        @JvmField val MulticastGroupV6: Inet6Address = DotNetIp.parseV6("ff02::7465:6c61")!!

        /** Cached on-link prefixes with the time they were read. */
        @Volatile private var onLink: Pair<Long, List<Pair<ByteArray, Int>>> = Pair(Long.MIN_VALUE, emptyList())
        /**
         * Serializes the cache refresh, so concurrent isOnLink calls enumerate adapters at most
         * once per ten seconds.
         */
        private val onLinkGate = Any()

        /** Host part for an IPv6 peer id: link-local addresses keep their scope. */
        fun v6Host(address: InetAddress): String =
            if (address is Inet6Address && address.isLinkLocalAddress && address.scopeId != 0) DotNetIp.format(address)
            else EndpointRegistry.stripScope(formatV6Source(address))

        /** Up, non-loopback, multicast-capable interfaces that carry an IPv6 address, one per index. */
        fun v6MulticastInterfaces(): List<NetworkInterface> {
            // An adapter that throws while being inspected is skipped. A failure to list adapters
            // yields an empty list, which turns IPv6 multicast sends into no-ops.
            val output = ArrayList<NetworkInterface>()
            try {
                for (adapter in NetPlatform.environment.adapters()) {
                    try {
                        val nif = adapter.networkInterface
                        if (nif == null || !adapter.isUp || adapter.isLoopback || !nif.supportsMulticast()) continue
                        if (adapter.addresses.none { it.address is Inet6Address } || nif.index <= 0) continue
                        // Several adapters can share an interface index; only the first is kept,
                        // so each interface is joined and sent on once.
                        if (output.none { it.index == nif.index }) output.add(nif)
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
            return output
        }

        /**
         * Receivers accept only packets of at least 37 bytes, so hash must be 32 bytes for the
         * peer to recognise the packet. kind is truncated to one byte.
         */
        fun helloPacket(kind: Int, hash: ByteArray): ByteArray =
            ByteUtil.concat(HelloMagic, byteArrayOf(kind.toByte()), hash)

        /**
         * 37 bytes is 4 magic, 1 kind and 32 hash. A kind byte above 2 is rejected, so such a
         * datagram is not treated as a HELLO.
         */
        fun isHello(data: ByteArray): Boolean =
            data.size >= 37 && data[0] == HelloMagic[0] && data[1] == HelloMagic[1] &&
                data[2] == HelloMagic[2] && data[3] == HelloMagic[3] && data[4] in 0..2

        /** Ask the OS for ephemeral ports until it hands out [port], up to
         *  [maxAttempts] times. Returns the socket (or null) and the tries used. */
        fun tryEphemeral(port: Int, family: ProtocolFamily, maxAttempts: Int): Pair<DatagramChannel?, Int> {
            // Each try binds a wildcard socket to port 0 and keeps it only if the OS chose the
            // wanted port. For example, finding 54345 on try 812 returns that socket and 812. A
            // failure to open or bind returns null with the current try count at once.
            for (attempt in 1..maxAttempts) {
                val candidate = try {
                    NetPlatform.sockets.open(family).also {
                        it.bind(InetSocketAddress(InetAddress.getByName(if (family == NetPlatform.INET6) "::" else "0.0.0.0"), 0))
                    }
                } catch (_: Exception) {
                    return Pair(null, attempt)
                }
                if ((candidate.localAddress as? InetSocketAddress)?.port == port) return Pair(candidate, attempt)
                try { candidate.close() } catch (_: IOException) {}
            }
            // After maxAttempts misses the result is null with maxAttempts, and every rejected
            // socket has been closed.
            return Pair(null, maxAttempts)
        }

        /** True when the peer's address is link-local or inside one of our
         *  local prefixes (cached for ten seconds). */
        fun isOnLink(peerId: String): Boolean {
            val endpoint = parseEndpoint(peerId) ?: return false
            var address: InetAddress = endpoint.address ?: return false
            // An IPv4-mapped IPv6 address is reduced to its last four bytes, so it can match an
            // IPv4 prefix. The length check below would otherwise never pair it with one.
            if (address is Inet6Address && !address.isIPv4CompatibleAddress && isMappedV4(address)) {
                address = InetAddress.getByAddress(address.address.copyOfRange(12, 16))
            }
            if (address is Inet6Address && address.isLinkLocalAddress) return true
            val bytes = address.address
            // Milliseconds taken from nanoTime, which does not jump when the wall clock is
            // changed. Long.MIN_VALUE in onLink.first marks a cache that was never filled.
            val now = System.nanoTime() / 1_000_000L
            val prefixes = synchronized(onLinkGate) {
                if (onLink.first == Long.MIN_VALUE || now - onLink.first > 10_000L) {
                    onLink = Pair(now, localPrefixes())
                }
                onLink.second
            }
            // A prefix only matches an address of the same byte length, so IPv4 and IPv6 entries
            // are never compared with each other.
            return prefixes.any { (local, prefix) -> local.size == bytes.size && samePrefix(local, bytes, prefix) }
        }

        private fun isMappedV4(address: Inet6Address): Boolean {
            val b = address.address
            // In the mapped form, bytes 0 to 9 are zero and bytes 10 and 11 are 0xFF.
            for (i in 0 until 10) {
                if (b[i] != 0.toByte()) return false
            }
            return b[10] == 0xFF.toByte() && b[11] == 0xFF.toByte()
        }

        private fun samePrefix(a: ByteArray, b: ByteArray, bits: Int): Boolean {
            // A zero, negative or over-long prefix never matches. With 20 bits, bytes 0 and 1 must
            // be equal; then rest is 4 and the mask is (255 shl 4) and 0xFF = 0xF0, so only the
            // high four bits of byte 2 are compared.
            if (bits <= 0 || bits > a.size * 8) return false
            for (i in 0 until bits / 8) {
                if (a[i] != b[i]) return false
            }
            val rest = bits % 8
            if (rest == 0) return true
            val mask = (255 shl (8 - rest)) and 0xFF
            return (a[bits / 8].toInt() and mask) == (b[bits / 8].toInt() and mask)
        }

        /** Address and prefix length of every up, non-loopback, non-link-local address. */
        private fun localPrefixes(): List<Pair<ByteArray, Int>> {
            val output = ArrayList<Pair<ByteArray, Int>>()
            try {
                for (adapter in NetPlatform.environment.adapters()) {
                    if (!adapter.isUp || adapter.isLoopback) continue
                    for (info in adapter.addresses) {
                        // Entries with a negative prefix length and link-local IPv6 addresses are
                        // left out. isOnLink accepts link-local peers before it consults this
                        // list.
                        if (info.prefixLength < 0 ||
                            info.address is Inet6Address && (info.address as Inet6Address).isLinkLocalAddress
                        ) continue
                        output.add(Pair(info.address.address, info.prefixLength))
                    }
                }
            } catch (_: Exception) {}
            return output
        }

        private fun parseEndpoint(peerId: String): InetSocketAddress? = PexWire.parse(peerId)

        private fun formatV6Source(address: InetAddress): String =
            if (address is Inet4Address) "::ffff:" + DotNetIp.format(address) else DotNetIp.format(address)

        /** Per-octet netmask for an IPv4 prefix length. */
        private fun maskBytes(prefixLength: Int): IntArray {
            val mask = IntArray(4)
            for (i in 0 until 4) {
                // For a /20, the four octets get 8, 8, 4 and 0 bits, which gives 255, 255, 240 and
                // 0. For example, (255 shl 8) and 0xFF is 0.
                val bits = (prefixLength - i * 8).coerceIn(0, 8)
                mask[i] = (255 shl (8 - bits)) and 0xFF
            }
            return mask
        }

        /** Directed broadcast address of every up IPv4 interface; the limited
         *  broadcast address when there is none. */
        private fun broadcastTargets(): List<InetAddress> {
            val targets = ArrayList<InetAddress>()
            try {
                for (adapter in NetPlatform.environment.adapters()) {
                    if (!adapter.isUp) continue
                    for (info in adapter.addresses) {
                        if (info.address is Inet4Address && info.prefixLength >= 0) {
                            val address = (info.address as Inet4Address).address
                            val mask = maskBytes(info.prefixLength)
                            val broadcast = ByteArray(4)
                            for (i in 0 until 4) {
                                broadcast[i] = ((address[i].toInt() and 0xFF) or (mask[i].inv() and 0xFF)).toByte()
                            }
                            targets.add(InetAddress.getByAddress(broadcast))
                        }
                    }
                }
            } catch (_: Exception) {}
            // With no usable IPv4 address, the all-ones limited broadcast is the single target, so
            // callers always get at least one.
            if (targets.size == 0) targets.add(InetAddress.getByAddress(byteArrayOf(-1, -1, -1, -1)))
            return targets
        }
    }

    /**
     * Start a manual link to a typed address: an IPv4 address starts a port
     * sweep, an IPv6 address a HELLO attempt. Returns an error text or null.
     */
    fun startManualLink(input: String, rate: Int?): String? {
        // Input is read as IPv4 first, and only input that fails that is read as IPv6. An IPv6
        // target with no port defaults to 54346.
        val parsed = SweepTargets.parseInput(input)
        if (parsed == null) {
            val v6 = V6Targets.parseInput(input)
                ?: return "Enter the other person's public IPv6 address (like 2001:db8::5) or IPv4 address (like 203.0.113.7) - numbers only, no names."
            return startManualV6(v6.first, v6.second ?: Stun.Port6)
        }
        // The checks run in this order: a stopped transport, then an attempt of either kind
        // already running, then a blocking STUN refresh of up to StunDemandWaitMs, then target
        // refusal, and last a missing public address.
        if (socket == null) return "Networking is not running."
        if (sweeper.running || helloLinker.running("manual")) return "Another attempt is already running. Stop it first."
        stun.refreshAndWait(StunDemandWaitMs)
        val target = parsed.first
        val own = endpoints.publicV4Endpoint?.address
        val refusal = SweepTargets.refusal(target, own, EndpointRegistry.localAddresses())
        if (refusal != null) return refusal
        if (own == null) {
            return "Couldn't find out your own public address (no answer from the internet). Check the connection and try again."
        }
        // Ports to try begin with the typed port, followed by every port the registry already
        // knows for this address.
        val ports = ArrayList<Int>()
        parsed.second?.let { ports.add(it) }
        ports.addAll(knownPortsOf(target))
        // The mode is decided from our public mapping and the typed port, with the third input
        // fixed at StunMapping.Unknown.
        val plan = SweepModePolicy.decide(endpoints.publicMapping, parsed.second, StunMapping.Unknown)
        // The token lambda buckets time into whole hours: now = 7,250,000 ms gives 2, and a
        // negative now is clamped to bucket 0. The attempt is given 1,800,000 ms.
        val error = sweeper.start(
            SweepRequest(
                "manual",
                target,
                ports,
                { now: Long -> SweepToken.manual(own, target, maxOf(0L, now) / 3_600_000L) },
                { now: Long -> SweepToken.manualAccepted(own, target, now) },
                SweepRate.clamp(rate),
                1_800_000L,
                plan.mode,
                plan.reason,
            ),
        )
        // manualIsV6 changes only when the attempt started, so a refused start leaves
        // manualLinkStatus describing the previous attempt.
        if (error == null) manualIsV6 = false
        return error
    }

    private fun startManualV6(address: InetAddress, port: Int): String? {
        val local = EndpointRegistry.localAddresses()
        // The same attempt cannot start on both families. A refused target is reported before the
        // socket and the running-attempt checks.
        val refusal = V6Targets.refusal(address, local)
        if (refusal != null) return refusal
        if (socketV6 == null) return "This device has no IPv6 networking running."
        if (sweeper.running || helloLinker.running("manual")) return "Another attempt is already running. Stop it first."
        // An IPv6 attempt needs at least one local address that Stun.isGlobalV6 accepts.
        if (local.none { Stun.isGlobalV6(it) }) {
            return "This device has no public IPv6 address on this network, so it can't reach an IPv6 address. Use their IPv4 address instead."
        }
        val error = helloLinker.start("manual", "manual", InetSocketAddress(address, port))
        if (error == null) manualIsV6 = true
        return error
    }

    fun manualLinkStatus(): SweepStatus =
        if (manualIsV6) helloLinker.status("manual") else sweeper.status()

    /**
     * Stops every attempt of both kinds, manual and invitation alike.
     */
    fun stopLinks() {
        sweeper.cancel()
        helloLinker.cancelAll()
    }

    /** Start an IPv6 HELLO attempt for an invitation. Returns an error text or null. */
    fun startHelloV6(slot: String, target: InetSocketAddress, owner: String? = null): String? {
        // Invitation attempts run in the caller's slot for 1,800,000 ms with an owner.
        // stopAttemptsFor, or the IPv4 sweeper linking that owner, can then cancel them.
        if (socketV6 == null) return "This device has no IPv6 networking running."
        return V6Targets.refusal(target.address, EndpointRegistry.localAddresses())
            ?: helloLinker.start(slot, "invite", target, 1_800_000L, owner)
    }

    /** Cancel every attempt started for [owner]; returns how many stopped. */
    fun stopAttemptsFor(owner: String, why: String): Int {
        // The sweeper cancels at most one attempt, so it adds 0 or 1 to the HELLO linker's count.
        val stopped = if (sweeper.cancelOwnedBy(owner, why)) 1 else 0
        return helloLinker.cancelOwnedBy(owner, why) + stopped
    }

    internal fun sendLinkHello(target: InetSocketAddress): Boolean {
        // Without a local hash no HELLO can be built, and the send reports failure.
        val hash = localHash() ?: return false
        return sendRaw(helloPacket(0, hash), target, "hello-link6")
    }

    /**
     * Every sampled IPv4 datagram reads this list. Addresses are re-enumerated at most once per
     * 10,000 on the tickCount64 clock.
     */
    private fun localAddressesCached(): List<java.net.InetAddress> {
        val nowMs = tickCount64()
        val cached = localCache
        if (cached != null && nowMs - localCacheAt.get() < 10_000L)
            return cached
        val fresh = EndpointRegistry.localAddresses()
        localCache = fresh
        localCacheAt.set(nowMs)
        return fresh
    }

    /** Start a port sweep unless the target is refused. Returns an error text or null. */
    fun startSweep(request: SweepRequest): String? {
        // The target is refused against our public IPv4 endpoint and our local addresses before
        // the sweeper sees the request.
        if (socket == null) return "Networking is not running."
        return SweepTargets.refusal(request.target, endpoints.publicV4Endpoint?.address, EndpointRegistry.localAddresses())
            ?: sweeper.start(request)
    }

    /** Ports we already know for [address] from the endpoint registry. */
    private fun knownPortsOf(address: InetAddress): List<Int> {
        // Registry entries are matched by the "<address>:" text prefix, and a remainder that does
        // not parse as a port is skipped.
        val prefix = DotNetIp.format(address) + ":"
        val ports = ArrayList<Int>()
        for (known in endpoints.knownPeers()) {
            if (known.startsWith(prefix)) {
                SweepTargets.tryParsePort(known.substring(prefix.length))?.let { ports.add(it) }
            }
        }
        return ports
    }

    /** A link attempt reached [endpoint]: track it, keep it as a direct peer and say hello. */
    internal fun onSweepConnected(endpoint: InetSocketAddress, kind: String) {
        // The key is formatted as endpointKey does, with IPv6 hosts bracketed. addDirectPeer may refuse at the cap,
        // but the endpoint is still tracked and greeted.
        val key = endpointKey(endpoint) ?: "[${v6Host(endpoint.address)}]:${endpoint.port}"
        endpoints.track(key)
        addDirectPeer(key)
        localHash()?.let { hash -> sendRaw(helloPacket(0, hash), endpoint, "hello-direct") }
    }

    fun sendRecallProbe(target: InetSocketAddress, tags: List<ByteArray>) {
        sendRaw(RecallWire.encode(tags), target, "recall-probe")
    }

    /** Answer a recall probe that names us with a HELLO, subject to the responder's rate limit. */
    private fun onRecallProbe(source: InetSocketAddress, data: ByteArray) {
        // A probe that does not match us is ignored. A source port of 0 cannot be answered, and
        // mayReply limits answers per host.
        if (!recallResponder.matches(data)) return
        val v6 = source.address is Inet6Address
        val host = if (v6) v6Host(source.address) else DotNetIp.format(source.address)
        if (source.port == 0 || !recallResponder.mayReply(host, Clock.nowMs())) return
        // key is used only in the log line.
        val key = if (v6) "[$host]:${source.port}" else "$host:${source.port}"
        val hash = localHash() ?: return
        endpointKey(source)?.let { endpoints.track(it) }
        log("[Net] recall probe from $key is looking for us: saying hello")
        // reply is set, so an IPv6 answer leaves from the socket the probe arrived on.
        sendRaw(helloPacket(0, hash), source, "hello-recall", true)
    }

    /** Handle a HELLO: track the source, hand the logical ANNOUNCE up, and
     *  answer an announce or nudge with a reply (rate-limited per source). */
    private fun handleHello(data: ByteArray, ep: InetSocketAddress, peerId: String) {
        // A source with port 0 is not tracked or recorded, but its HELLO is still passed up.
        if (ep.port != 0) {
            val k = endpointKey(ep)
            if (k != null) endpoints.track(k)
            helloLinker.onHeardFrom(ep)
            // Remember which local IPv6 address this peer's hello arrived on.
            val ctx = rxContext.get()
            if (k != null && ep.address is Inet6Address && ctx != null && ctx.peer == k)
                v6Sources.noteHello(k, ctx.local, tickCount64())
        }
        // isHello guaranteed at least 37 bytes, so bytes 5 to 36 are the 32-byte hash.
        val peerHash = data.copyOfRange(5, 5 + 32)
        // Reconstruct the logical ANNOUNCE plus the trailing HELLO kind byte.
        val logical = ByteArray(34).apply {
            // The rebuilt message is 34 bytes: 0x08, the hash, then the HELLO kind. Like other
            // unframed input, it gets a fresh random 16-byte origin.
            this[0] = 0x08
            System.arraycopy(peerHash, 0, this, 1, 32)
            this[33] = data[4]                     // discriminator byte
        }
        onLogical(peerId, logical, NetRandom.bytes(16))
        // Only announce (0) and nudge (2) are answered, and the answer is kind 1, which is never
        // answered. This means two nodes cannot bounce replies back and forth.
        if (data[4].toInt() == 0 || data[4].toInt() == 2) {
            // Per-source cooldown. A full cache expires stale sources before
            // refusing a new one.
            val key = DotNetIp.formatEndpoint(ep)
            val nowMs = tickCount64()
            val last = helloRepliedAt[key]
            // For example, a source answered at 10,000 on the tickCount64 clock gets no further
            // reply until 12,000.
            if (last != null && nowMs - last < 2_000L) return
            // When 4,096 sources are held and this one is new, entries at least 2,000 old are
            // pruned first. If none were old, the HELLO goes unanswered, though it was already
            // passed up.
            if (helloRepliedAt.size >= MaxHelloReplyKeys &&
                !helloRepliedAt.containsKey(key)
            ) {
                helloRepliedAt.entries
                    .map { it.key to it.value }
                    .filter { (_, lastMs) -> nowMs - lastMs >= 2_000L }
                    .forEach { (staleKey, _) -> helloRepliedAt.remove(staleKey) }
                if (helloRepliedAt.size >= MaxHelloReplyKeys) return
            }
            // The timestamp is stored before sending, so a failed or skipped send still starts the
            // cooldown.
            helloRepliedAt[key] = nowMs
            localHash()?.let { hash ->
                sendRaw(helloPacket(1, hash), ep,
                    if (ep.address is Inet6Address) "hello-reply6" else "hello-reply", true)
            }
        }
    }
    /**
     * Maps source endpoint text to the tickCount64 time of our last reply to it.
     */
    private val helloRepliedAt = ConcurrentHashMap<String, Long>()

    private fun growBuffers(sock: DatagramChannel) {
        try {
            // Requests 4 MiB in each direction. A refusal is only logged, and the socket stays
            // usable.
            sock.setOption(StandardSocketOptions.SO_RCVBUF, 4 * 1024 * 1024)
            sock.setOption(StandardSocketOptions.SO_SNDBUF, 4 * 1024 * 1024)
        } catch (e: Exception) {
            log("[Net] could not grow socket buffers: ${messageOf(e)}")
        }
    }

    private fun bind(port: Int, v6: Boolean): DatagramChannel {
        val family = if (v6) NetPlatform.INET6 else NetPlatform.INET
        // On Windows a port in the dynamic range is first requested as an
        // ephemeral port, so no firewall listening rule is needed; it is bound
        // explicitly only if the OS never hands it out.
        if (isWindows && port >= 49152) {
            // Both fixed ports are at or above 49152, so on Windows both go through this loop
            // first, with up to 200,000 tries before the explicit bind.
            val (sock, tried) = tryEphemeral(port, family, maxAttempts = 200_000)
            if (sock != null) {
                log("[Net] UDP ${if (v6) "IPv6" else "IPv4"} port $port obtained as an ephemeral port after $tried tries " +
                    "(no firewall listening rule needed)")
                return sock
            }
            log("[Net] the OS never offered port $port as an ephemeral port; binding it explicitly")
        }
        val sock = NetPlatform.sockets.open(family)
        try {
            // Here SO_REUSEADDR is set on every platform, while bindV6At skips it on Windows.
            sock.setOption(StandardSocketOptions.SO_REUSEADDR, true)
            allowPortSharing(sock)
            val anyAddr = InetAddress.getByName(if (v6) "::" else "0.0.0.0")
            sock.bind(InetSocketAddress(anyAddr, port))
            return sock
        } catch (e: Exception) {
            // The socket is closed before rethrowing, so start sees the bind error with no socket
            // left open.
            try { sock.close() } catch (_: IOException) {}
            throw e
        }
    }

    /**
     * SO_REUSEPORT, Linux only, so more than one node on a machine can share
     * the fixed port.
     */
    private fun allowPortSharing(sock: DatagramChannel) {
        // SO_REUSEPORT is only requested on Linux; elsewhere this returns without touching the
        // socket.
        if (!isLinux) return
        try {
            sock.setOption(StandardSocketOptions.SO_REUSEPORT, true)
        } catch (e: Exception) {
            log("[Net] SO_REUSEPORT unavailable (${messageOf(e)}); " +
                "only one node per machine.")
        } catch (e: LinkageError) {
            // A missing native binding raises an Error, not an Exception.
            log("[Net] SO_REUSEPORT unavailable (${e.message ?: e.javaClass.simpleName}); " +
                "only one node per machine.")
        }
    }

    /** Active IPv4 multicast memberships keyed by interface name. */
    private val memberships = LinkedHashMap<String, MembershipKey>()

    /**
     * Join the IPv4 multicast group on every up IPv4 interface, falling back to
     * the first usable interface when none accepts the join.
     */
    private fun joinMulticastOnEveryInterface(sock: DatagramChannel) {
        var joined = 0
        synchronized(memberships) {
            val seen = HashSet<String>()
            for ((nif, _) in localIPv4Interfaces()) {
                // An address whose adapter has no NetworkInterface is skipped, and an interface
                // carrying several IPv4 addresses is joined once.
                val nifName = nif?.name ?: continue
                if (nifName in seen) continue
                try {
                    val key = sock.join(MulticastGroup, nif)
                    memberships[nifName] = key
                    seen.add(nifName); joined++
                } catch (_: Exception) { /* interface doesn't support multicast: skip */ }
            }
            // Only when no interface accepted the join is the first up, non-loopback adapter
            // tried. If that also fails, discovery relies on broadcast and sweeps.
            if (joined == 0) try {
                val dflt = defaultMulticastInterface() ?: throw IOException("no multicast-capable interface")
                memberships[dflt.name] = sock.join(MulticastGroup, dflt); joined = 1
            } catch (e: Exception) { log("[Net] multicast join failed (${messageOf(e)}); relying on broadcast + sweep."); }
        }
        log("[Net] multicast joined on $joined interface(s).")
    }

    /**
     * Reconcile multicast membership after an OS network change.
     *
     * Memberships whose interface is gone or whose key is no longer valid are
     * dropped, and the group is joined on every interface that lacks one.
     * Valid memberships are kept. Also forces the next LAN sweep and refreshes
     * the IPv6 sockets.
     */
    fun onNetworkChanged() {
        // Before start there is no IPv4 socket, so nothing is reconciled, not even the IPv6
        // sockets.
        val sock = socket ?: return
        var joined = 0
        synchronized(memberships) {
            val wanted = LinkedHashMap<String, NetworkInterface>()
            for ((nif, _) in localIPv4Interfaces()) {
                val n = nif?.name ?: continue
                if (n !in wanted) wanted[n] = nif
            }
            // Drop memberships whose interface is gone or whose key is invalid.
            for (name in ArrayList(memberships.keys)) {
                // The keys are copied before iterating so entries can be removed. The !! holds
                // because each name came from the same map under the same lock.
                val key = memberships[name]!!
                val keep = name in wanted && key.isValid()
                if (!keep) {
                    try { key.drop() } catch (_: Exception) {}
                    memberships.remove(name)
                }
            }
            // Join every wanted interface we don't already hold a valid key for.
            for ((name, nif) in wanted) {
                // joined counts kept memberships as well as new ones, so the log shows the total
                // held.
                if (name in memberships) { joined++; continue }   // already valid
                try { memberships[name] = sock.join(MulticastGroup, nif); joined++ }
                catch (_: Exception) { /* interface doesn't support multicast */ }
            }
        }
        // Zeroing lastSweep and setting sweepDue make the next sendHello sweep the LAN at once,
        // whatever the interval.
        lastSweep = 0L
        sweepDue = true
        log("[Net] network changed: multicast joined on $joined interface(s).")
        // Runs after memberships' lock is released; it takes boundGate itself.
        refreshV6Sockets()
    }

    /**
     * Join FF02::7465:6c61 on every capable interface, the v6 mirror of
     * [joinMulticastOnEveryInterface]. Stale memberships are dropped first.
     */
    private fun joinMulticastV6(): List<NetworkInterface> {
        // Returns every capable interface, not only those joined, so sendLanV6 sends out each of
        // them even where a join failed.
        val sock = socketV6 ?: return emptyList()
        val nifs = v6MulticastInterfaces()
        synchronized(v6Gate) {
            val alive = nifs.map { it.index }.toSet()
            for (idx in v6Joined.keys.toList()) {
                val key = v6Joined[idx]!!
                // A membership survives only while its interface index is still listed and its key
                // is valid.
                if (idx in alive && key.isValid) continue
                try { key.drop() } catch (_: Exception) {}
                v6Joined.remove(idx)
            }
            for (nif in nifs) {
                if (nif.index in v6Joined) continue
                try { v6Joined[nif.index] = sock.join(MulticastGroupV6, nif) }
                catch (_: Exception) { /* no multicast here: skip */ }
            }
        }
        return nifs
    }

    /**
     * Called from sendLanV6 when the link profile has IPv6 multicast turned off.
     */
    private fun leaveMulticastV6() = synchronized(v6Gate) {
        v6Joined.values.forEach { try { it.drop() } catch (_: Exception) {} }
        v6Joined.clear()
    }

    /**
     * Send [pkts] to FF02::7465:6c61 out of every interface we are joined on,
     * scoping the group address to each interface in turn. When the link
     * profile turns IPv6 multicast off, the memberships are left instead.
     */
    private fun sendLanV6(pkts: List<ByteArray>, how: String) {
        if (socketV6 == null) return
        if (!LinkProfile.current.lanV6Multicast) { leaveMulticastV6(); return }
        val group = MulticastGroupV6.address
        for (nif in joinMulticastV6()) {
            // Building the scoped address can fail for an interface; that interface is skipped and
            // the rest still get the packets.
            val dst = try { InetSocketAddress(Inet6Address.getByAddress(null, group, nif.index), Stun.Port6) }
                      catch (_: Exception) { continue }
            pkts.forEach { sendRaw(it, dst, how) }
        }
    }

    /** The first up, non-loopback adapter with a network interface. */
    private fun defaultMulticastInterface(): NetworkInterface? =
        NetPlatform.environment.adapters()
            .firstOrNull { it.isUp && !it.isLoopback && it.networkInterface != null }
            ?.networkInterface

    /** Every non-loopback IPv4 address on an up, non-loopback adapter, with its interface. */
    private fun localIPv4Interfaces(): List<Pair<NetworkInterface?, InetAddress>> = buildList {
        // A pair may carry a null interface; the joining code skips those.
        for (a in NetPlatform.environment.adapters()) {
            if (!a.isUp || a.isLoopback) continue
            for (addr in a.addresses) {
                if (addr.address !is Inet4Address || DotNetIp.isLoopback(addr.address)) continue
                add(a.networkInterface to addr.address)
            }
        }
    }

    /**
     * Send [pkt] to every other host of each local IPv4 subnet whose netmask
     * covers the first three octets, pacing one datagram every 5 ms.
     */
    private fun sweepLocalSubnets(pkt: ByteArray) {
        for (adapter in NetPlatform.environment.adapters()) {
            if (!adapter.isUp || adapter.isLoopback) continue
            for (ifa in adapter.addresses) {
                if (ifa.address !is Inet4Address || ifa.prefixLength < 0) continue
                val mask = maskBytes(ifa.prefixLength)
                val self = (ifa.address as Inet4Address).address
                // Only subnets of /24 or longer are swept, which bounds a pass to the 254 hosts of
                // the last octet. That whole range is covered even when the prefix is longer.
                if (mask[0] != 0xFF || mask[1] != 0xFF || mask[2] != 0xFF) continue
                for (h in 1..254) {
                    if (h == (self[3].toInt() and 0xFF)) continue
                    val dst = byteArrayOf(self[0], self[1], self[2], h.toByte())
                    sendRaw(pkt, InetSocketAddress(InetAddress.getByAddress(dst), Stun.Port4), "sweep")
                    // One subnet takes about 254 × 5 ms, roughly 1.3 s, and blocks the calling
                    // thread that long. For this reason both callers run it on daemon threads.
                    Thread.sleep(5)                                 // ~200 pkt/s
                }
            }
        }
    }

    /** Send a nudge HELLO to one peer. */
    fun sendKeyNudge(peerId: String) {
        // Nothing is sent without a local hash or when the peer id does not parse.
        val hash = localHash() ?: return
        parseEndpoint(peerId)?.let { sendRaw(helloPacket(2, hash), it, "hello-nudge") }
    }

    /**
     * Announce our identity: multicast, broadcast, IPv6 multicast, direct
     * peers, manual targets and quiet endpoints. Direct peers that have gone
     * silent and are no longer fresh are dropped. A LAN sweep follows when due.
     */
    fun sendHello() {
        val hash = localHash() ?: return
        val pkt = helloPacket(0, hash)
        // Every HELLO sent here is an announce, so each receiver answers it at most once per 2,000
        // ms.
        sendRaw(pkt, InetSocketAddress(MulticastGroup, Stun.Port4), "hello-multicast")
        broadcastTargets().forEach { bcast ->
            sendRaw(pkt, InetSocketAddress(bcast, Stun.Port4), "hello-broadcast")
        }
        sendLanV6(listOf(pkt), "hello-multicast6")

        val helloAt = Clock.nowMs()
        // A snapshot is iterated. remove(ep, addedAt) removes the entry only if it still holds
        // that timestamp, so a peer re-added meanwhile survives. helloAt >= addedAt keeps
        // future-stamped entries here, leaving them to tick.
        for ((ep, addedAt) in directPeers.entries.toList()) {
            if (helloAt - addedAt >= EndpointRegistry.silentAfter && helloAt >= addedAt &&
                !endpoints.isFresh(ep)
            ) {
                directPeers.remove(ep, addedAt)
                continue
            }
            parseEndpoint(ep)?.let { sendRaw(pkt, it, "hello-direct") }
        }

        for (ep in endpoints.manualTargets())
            sendRaw(pkt, ep, "hello-manual")

        // Re-punch endpoints that have been quiet for a while, so their NAT
        // mapping is refreshed from our fixed port.
        var dueIn = SweepIntervalMs
        // Endpoints the registry reports quiet for 25,000 ms get the same announce from our fixed
        // IPv4 port.
        val quiet = endpoints.quietSince(QuietRepunchMs)
        for (ep in quiet) {
            parseEndpoint(ep)?.let { sendRaw(pkt, it, "hello-repunch") }
        }

        // Sweep the LAN on the interval, or at once while we know no peers or
        // after a network change.
        val now = Clock.nowMs()
        // With peerCountHint 0 or sweepDue set, dueIn is 0, so a sweep starts whenever the profile
        // allows one. Otherwise it waits 25,000 ms after lastSweep.
        if (peerCountHint == 0 || sweepDue) dueIn = 0L
        if (LinkProfile.current.lanSweep && now - lastSweep >= dueIn) {
            // lastSweep and sweepDue are updated even if startSweep finds a sweep running and does
            // nothing. In that case this HELLO's sweep is skipped, not retried.
            lastSweep = now
            sweepDue = false
            startSweep(pkt)
        }
    }

    /** Number of known peers, set by the host; zero makes every HELLO sweep. */
    @Volatile var peerCountHint = 0

    /** Run one LAN sweep of [pkt] at a time on a daemon thread. */
    private val sweeping = AtomicInteger(0)
    private fun startSweep(pkt: ByteArray) {
        // The compare-and-set allows one LAN sweep at a time, and the finally clears the flag even
        // when a send or sleep throws.
        if (!sweeping.compareAndSet(0, 1)) return
        daemon("udp-sweep") { try { sweepLocalSubnets(pkt) } finally { sweeping.set(0) } }
    }

    private fun sendRaw(
        data: ByteArray,
        addr: InetSocketAddress,
        how: String = "unicast",
        reply: Boolean = false,
    ): Boolean {
        // The traffic counter adds a fixed per-datagram amount to the payload size: 48 for IPv6
        // targets and 28 for IPv4.
        Traffic.count("wire:$how", data.size + if (addr.address is Inet6Address) 48 else 28)
        // Every datagram we send can open a mapping, so it is a sample too.
        nat.noteSent(addr, tickCount64())
        val ch = if (addr.address is Inet6Address) {
            // A reply goes back out the socket, and therefore the source, that
            // delivered the frame; otherwise the source table picks a bound
            // socket, falling back to the wildcard one.
            val rx = if (reply) rxContext.get() else null
            val inbound = rx?.socket
            // The source table chooses when there is no reply context, or when the context names
            // the IPv4 socket. If it returns a key with no socket in this snapshot, the wildcard
            // socket is used.
            if (inbound == null || inbound === socket) {
                // One snapshot of the bound set for the whole choice.
                val bound = v6Bound
                val bindAddr = v6Sources.choose(addr, bound.keys, v6Preferred)
                (bindAddr?.let { bound[it] }) ?: socketV6
            } else inbound
        } else socket
        // With no socket for the family (not started, or no IPv6), nothing is sent and false is
        // returned. The datagram was still counted and sampled.
        if (ch != null) {
            try {
                ch.send(ByteBuffer.wrap(data), addr)
            } catch (e: Exception) {
                // A per-address IPv6 socket that refuses the send falls back to
                // the wildcard IPv6 socket.
                val wildcard = socketV6
                // Only an IPv6 send from a per-address socket is retried, on the wildcard socket.
                // A failure on the IPv4 or wildcard socket returns false.
                if (addr.address is Inet6Address && ch !== wildcard && wildcard != null) {
                    return try { wildcard.send(ByteBuffer.wrap(data), addr); true } catch (_: Exception) { false }
                }
                return false
            }
        }
        return ch != null
    }

    /** Zoneless endpoint key for a datagram source; null for link-local IPv6. */
    private fun endpointKey(e: InetSocketAddress): String? = when (val a = e.address) {
        is Inet6Address ->
            if (a.isLinkLocalAddress) null
            else "[${EndpointRegistry.stripScope(formatV6Source(a))}]:${e.port}"
        else -> "${DotNetIp.format(e.address)}:${e.port}"
    }

    /**
     * Send a discovery message as frames to the multicast group, every
     * broadcast address and the given [targets]. A single-frame message also
     * starts a rendezvous sweep when LAN sweeps are enabled.
     */
    fun sendDiscovery(bytes: ByteArray, targets: Iterable<String>) {
        val fragments = FrameWire.fragment(bytes, 1280)
        // Targets that do not parse are dropped and duplicates are removed, so each endpoint
        // receives each fragment once.
        val unicast = targets.mapNotNull { parseEndpoint(it) }.distinct()
        // Every fragment goes to every target: a message that lost one fragment
        // cannot be reassembled.
        fragments.forEach { fragment ->
            sendRaw(fragment, InetSocketAddress(MulticastGroup, Stun.Port4), "rzv-multicast")
            for (bcast in broadcastTargets())
                sendRaw(fragment, InetSocketAddress(bcast, Stun.Port4), "rzv-broadcast")
            unicast.forEach { sendRaw(fragment, it, "rzv-target") }
        }
        sendLanV6(fragments, "rzv-multicast6")
        // Only a message that fits one fragment is swept across the LAN, because a sweep carries a
        // single payload to each host.
        if (fragments.size == 1 && LinkProfile.current.lanSweep) startRendezvousSweep(bytes, fragments[0])
    }

    fun broadcastUnencrypted(bytes: ByteArray) {
        // Only messages whose first byte is 0x0D or 0x10 may start a rendezvous sweep. All
        // messages still go to every target below.
        val discoveryClass = bytes.isNotEmpty() &&
            (bytes[0].toInt() == 0x0D || bytes[0].toInt() == 0x10)
        val transportFragments = FrameWire.fragment(bytes, 1280)
        transportFragments.forEach { fragment ->
            sendRaw(fragment, InetSocketAddress(MulticastGroup, Stun.Port4), "rzv-multicast")
            for (bcast in broadcastTargets())
                sendRaw(fragment, InetSocketAddress(bcast, Stun.Port4), "rzv-broadcast")
            // Unlike sendDiscovery, the unicast targets here are every known peer and every manual
            // target in the registry.
            for (ep in endpoints.knownPeers()) parseEndpoint(ep)?.let { sendRaw(fragment, it, "rzv-known") }
            for (manual in endpoints.manualTargets()) sendRaw(fragment, manual, "rzv-manual")
        }
        sendLanV6(transportFragments, "rzv-multicast6")
        if (discoveryClass && transportFragments.size == 1 && LinkProfile.current.lanSweep)
            startRendezvousSweep(bytes, transportFragments[0])
    }

    /** Queue a LAN sweep of [sweepPayload] for [logical] unless that message is
     *  already being swept or queued; one daemon drains the queue. */
    private fun startRendezvousSweep(logical: ByteArray, sweepPayload: ByteArray) {
        synchronized(rzvSweepGate) {
            // A message already being swept, or already queued, is compared by content and not
            // queued again. A full queue loses its oldest entry to make room.
            if (rzvSweepCurrent?.contentEquals(logical) == true) return
            if (rzvSweepQueue.any { it.first.contentEquals(logical) }) return
            if (rzvSweepQueue.size >= MaxQueuedRzvSweeps) rzvSweepQueue.removeAt(0)
            rzvSweepQueue.add(logical to sweepPayload)
            // The flag is claimed under the lock before the thread starts, so at most one drainer
            // exists; a call made while it runs only queues.
            if (rzvSweeping) return
            rzvSweeping = true
        }
        daemon("udp-rzv-sweep") {
            while (true) {
                val payload = synchronized(rzvSweepGate) {
                    // The drainer exits when the queue is empty or the transport stopped. It
                    // clears the queue, the current message and the flag under the same lock, so
                    // the next call starts a new drainer.
                    if (rzvSweepQueue.isEmpty() || !running) {
                        rzvSweepQueue.clear()
                        rzvSweepCurrent = null
                        rzvSweeping = false
                        return@daemon
                    }
                    rzvSweepQueue.removeAt(0).also { rzvSweepCurrent = it.first }.second
                }
                // A failing sweep is ignored so the remaining queued sweeps still run.
                try { sweepLocalSubnets(payload) }
                catch (_: Exception) {}
            }
        }
    }
    private val rzvSweepGate = Any()
    /**
     * rzvSweeping, rzvSweepQueue and rzvSweepCurrent are read and written only under rzvSweepGate.
     */
    private var rzvSweeping = false
    private val rzvSweepQueue = ArrayList<Pair<ByteArray, ByteArray>>()
    private var rzvSweepCurrent: ByteArray? = null

    fun sendTo(peerId: String, bytes: ByteArray) {
        // An id that does not parse is ignored. Every fragment goes to the one endpoint, and the
        // caller learns nothing about send failures.
        val addr = parseEndpoint(peerId) ?: return
        val how = if (addr.address is Inet6Address) "unicast6" else "unicast"
        FrameWire.fragment(bytes, 1280).forEach { sendRaw(it, addr, how) }
    }

    fun localEndpoints(): List<String> = endpoints.allEndpoints()
    fun publicEndpoints(): List<String> = endpoints.publicEndpoints()

    // ── Test seams ───────────────────────────────────────────────────────────
    fun forgetAddressesForTests() {
        // Empties both the direct-peer cache and the registry's known peers, so tests start from
        // no addresses.
        directPeers.clear()
        endpoints.forgetKnownForTests()
    }

    // ── Peer exchange ────────────────────────────────────────────────────────
    fun generatePexPayload(): ByteArray? {
        // Our endpoints plus the peers we have heard from.
        val peers = endpoints.allEndpoints()
        // The combined list is encoded as is, with our own endpoints first.
        peers.addAll(endpoints.heardPeers())
        return PexWire.encode(peers)
    }
    fun handlePexPayload(data: ByteArray) {
        // A received list becomes UDP targets, so it is bounded and validated
        // here: at most PexTake entries, bracketed entries must be real IPv6,
        // and the direct-peer cap stops the walk.
        for (peer in PexWire.decode(data, PexTake)) {
            val parsed = PexWire.parse(peer)
            // A bracketed entry must parse to an IPv6 address, and any entry must parse and be
            // acceptable. Once addDirectPeer refuses at the cap, the rest of the list is not
            // learned.
            if (peer.startsWith("[") && (parsed?.address !is Inet6Address)) continue
            if (parsed == null || !PexWire.acceptable(parsed)) continue
            if (!addDirectPeer(peer)) break
            endpoints.learn(peer)
        }
    }
}
