/*
 * Runs a peer-to-peer datagram transport over IPv4 and IPv6 multicast sockets, finding peers by
 * multicast hellos, subnet sweeps, peer exchange and configured targets, and learning a public
 * IPv4 endpoint through STUN Binding requests. Two receive threads read datagrams and route each
 * one by content: DAG frames to the reassembler, hellos to the hello handler, raw frames of types
 * 13 to 16 to onLogical, and STUN responses to the STUN parser. Every outgoing send is queued on
 * one single-thread executor. knownEndpoints is the shared peer table that receives, hellos and
 * PEX write to and that broadcasts, pings and PEX read from. start must run before any traffic
 * flows, and stop ends the loops by clearing running and closing the sockets.
 */
package com.brarator.chat.dagchat.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashMap
import kotlin.concurrent.thread

/**
 * Received data reaches the host through onLogical, either directly or after reassembly, with
 * peerId always in the form "udp:<host>:<port>". sendTo later parses that same form back into an
 * address.
 */
class UdpMeshTransport(
    context: Context,
    private val targets: List<String>,
    getLocalHash: () -> ByteArray?,
    onLogical: (transport: DagTransport, peerId: String, bytes: ByteArray, msgId: ByteArray) -> Unit,
    onLinkConnected: (transport: DagTransport, peerId: String) -> Unit,
    status: (String) -> Unit,
) : DagTransport(context, getLocalHash, onLogical, onLinkConnected, status) {

    override val name: String = "UDP Mesh (IPv4/IPv6)"
    /**
     * Either socket may be null or closed at any time, so every user checks it first and calls
     * createSockets to restore it.
     */
    @Volatile private var socketV4: MulticastSocket? = null
    @Volatile private var socketV6: MulticastSocket? = null
    /**
     * The receive, discovery and STUN loops check this flag on each pass, and the network callback
     * acts only while it is true.
     */
    @Volatile private var running = false
    /**
     * The reassembler collects fragmented DAG frames per peerId and passes each completed message
     * to onLogical with this transport.
     */
    private val reassembler = Reassembler { peerId, bytes, msgId -> onLogical(this, peerId, bytes, msgId) }

    /**
     * This is the per-fragment size limit passed to Wire.fragment for every outgoing logical
     * message.
     */
    private val maxPayload = 1100
    private val helloMagic = byteArrayOf(0x44, 0x48, 0x45, 0x4C) // "DHEL"
    /**
     * Supplies the random 16-byte msgIds for frames that arrive unfragmented and the 12-byte STUN
     * transaction IDs.
     */
    private val rng = SecureRandom()

    // Endpoints in insertion order with their last traffic timestamp; pruned to 150 entries
    private val knownEndpoints = Collections.synchronizedMap(LinkedHashMap<InetSocketAddress, Long>())

    /**
     * All queued sends run in order on this one thread, which keeps socket writes off the callers'
     * threads.
     */
    private val sender = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * Collects every address on up, non-loopback interfaces, skipping loopback, link-local,
     * wildcard and multicast addresses. Any failure returns whatever was gathered so far, and an
     * empty list makes the callers skip their IPv4 sweeps.
     */
    private fun getLocalEndpoints(): List<InetAddress> {
        val list = mutableListOf<InetAddress>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                if (nif.isUp && !nif.isLoopback) {
                    for (ia in nif.interfaceAddresses) {
                        val addr = ia.address
                        if (addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress || addr.isMulticastAddress) continue
                        
                        // Filter out IPv6 ULA and link-local ranges
                        if (addr is Inet6Address) {
                            val ip = addr.hostAddress?.lowercase() ?: continue
                            // The check is on the textual address, so a global address such as
                            // 2001:db8::5 passes while fd12::1 is dropped.
                            if (ip.startsWith("fc") || ip.startsWith("fd") || ip.startsWith("fe80") || ip == "::1") continue
                        }
                        
                        list.add(addr)
                    }
                }
            }
        } catch (e: Exception) {}
        return list
    }

    /**
     * Builds the "host:port" strings this node can advertise: the STUN-learned endpoint if one is
     * known, then each local IPv6 address with IPV6_PORT.
     */
    fun getPublicIps(): List<String> {
        val out = mutableListOf<String>()
        publicEndpoint?.let { out.add("${it.address.hostAddress}:${it.port}") }
        // Add all local IPv6 addresses on the IPv6 port
        val localEndpoints = getLocalEndpoints()
        val ipv6s = localEndpoints.filterIsInstance<Inet6Address>()
        for (i6 in ipv6s) {
            val ip = i6.hostAddress ?: continue
            // Strips a scope suffix, turning "2001:db8::5%wlan0" into "[2001:db8::5]:54346".
            val clean = if (ip.contains("%")) ip.substringBefore("%") else ip
            out.add("[$clean]:$IPV6_PORT")
        }
        return out
    }

    /**
     * Refreshes an endpoint in the table. Traffic stamps the current time and moves the entry to
     * the end of the insertion order, while entries learned without traffic keep an older real
     * timestamp.
     */
    private fun trackEndpoint(addr: InetSocketAddress, isTraffic: Boolean = true) {
        // Endpoints learned without traffic get timestamp 0
        val ts = if (isTraffic) System.currentTimeMillis() else 0L
        synchronized(knownEndpoints) {
            val existing = knownEndpoints[addr] ?: -1L
            // An absent entry reads as -1, so even a timestamp of 0 inserts it. A PEX re-add (0)
            // of an endpoint last heard at time T>0 fails the check and leaves T and its position
            // unchanged.
            if (ts >= existing) {
                knownEndpoints.remove(addr)
                knownEndpoints[addr] = ts
            }
            // Keep at most 150 endpoints, dropping the oldest insertions
            while (knownEndpoints.size > 150) {
                // Evicts from the front, which holds the endpoints refreshed least recently, until
                // 150 remain.
                knownEndpoints.remove(knownEndpoints.keys.first())
            }
        }
    }

    /**
     * Acquired in start and released in stop, once each.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Sets running before starting any thread, because every loop exits as soon as it reads false.
     */
    override fun start() {
        running = true
        // Allow receiving multicast packets over Wi-Fi
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        multicastLock = wm?.createMulticastLock("DagChatMulticast")
        multicastLock?.setReferenceCounted(true)
        multicastLock?.acquire()

        connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        try {
            // The callback rebuilds sockets and restarts STUN when a new default network appears.
            // Registration errors are ignored, so the transport still runs without it.
            connManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Exception) {}

        // Sockets are created before the receive threads and addPeers, so the first receives and
        // hellos usually find them open.
        createSockets()
        thread(name = "UDP-recv-v4") { receiveLoop(isV4 = true) }
        thread(name = "UDP-recv-v6") { receiveLoop(isV4 = false) }
        // Configured targets go into the table and are sent hellos at once.
        addPeers(targets)
        status("UDP Mesh active. IPv4/IPv6 P2P + Multicast Discovery.")
        // Discovery loop: every 30s send a multicast hello and spray hellos
        // across the local IPv4 subnet, then re-hello endpoints that have
        // been silent for more than 30s.
        thread(name = "LAN-discovery") {
            while (running) {
                // With no usable IPv4 address, both the multicast hello and the sweep are skipped
                // for this cycle, but the pings below still run.
                getLocalEndpoints().filterIsInstance<Inet4Address>().firstOrNull()?.let { selfIp ->
                    // Multicast discovery
                    sendMulticastHello()
                    // Spray scan
                    sprayHello(selfIp)
                }

                // Active peer pings (keeps punches open for known endpoints)
                val now = System.currentTimeMillis()
                val active = synchronized(knownEndpoints) {
                    // Entries added without traffic carry timestamp 0, so they qualify every cycle
                    // until a datagram arrives from them.
                    knownEndpoints.filter { now - it.value > 30_000 }.keys.toList()
                }
                for (t in active) sendHello(t)

                // Interrupting the thread ends the loop, not just the sleep.
                try { Thread.sleep(30_000) } catch (_: InterruptedException) { break }
            }
        }
        // STUN discovery thread
        thread(name = "UDP-STUN") {
            while (running) {
                // Each 30-second cycle gets a new retry budget for non-routable answers before the
                // first request goes out.
                stunRetries = 0
                sendStunRequest()
                try { Thread.sleep(30_000) } catch (_: InterruptedException) { break }
            }
        }
    }

    /**
     * Synchronized because the receive threads, the sender thread and the network callback can all
     * call it at once. This stops two sockets being bound for the same port.
     */
    @Synchronized
    private fun createSockets() {
        // IPv4 Socket
        try {
            if (socketV4 == null || socketV4?.isClosed == true) {
                socketV4 = MulticastSocket(PORT).apply {
                    reuseAddress = true
                    // A TTL of 2 limits outgoing multicast to at most one router hop.
                    timeToLive = 2
                    // Join the IPv4 multicast group (239.255.255.250)
                    try {
                        joinGroup(InetAddress.getByName("239.255.255.250"))
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}

        // IPv6 Socket
        try {
            if (socketV6 == null || socketV6?.isClosed == true) {
                socketV6 = MulticastSocket(IPV6_PORT).apply {
                    reuseAddress = true
                    timeToLive = 2
                    // Join IPv6 All-nodes (ff02::1)
                    try {
                        joinGroup(InetAddress.getByName("ff02::1"))
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * A hello is the magic, a flag byte, then the local hash. Flag 0 asks the receiver to reply,
     * and nothing is sent until a local hash exists.
     */
    private fun sendMulticastHello() {
        val hash = getLocalHash() ?: return
        try {
            val group = InetAddress.getByName("239.255.255.250")
            val hello = helloMagic + byteArrayOf(0) + hash
            sendRaw(hello, InetSocketAddress(group, PORT))
        } catch (_: Exception) {}
    }

    private fun sprayHello(localIp: Inet4Address) {
        val bytesArray = localIp.address
        val base = bytesArray.clone()
        val self = base[3].toInt() and 0xFF

        for (i in 1..254) {
            if (i == self) continue
            base[3] = i.toByte()
            val target = InetAddress.getByAddress(base.clone())
            sendHello(InetSocketAddress(target, PORT))
            // The 5 ms pause spreads the sweep over about 1.3 seconds and keeps the queue on the
            // sender thread from growing all at once.
            try { Thread.sleep(5) } catch (_: InterruptedException) {}
        }
    }

    /**
     * One instance runs per address family. When the socket is missing it waits a second and
     * recreates it, instead of spinning.
     */
    private fun receiveLoop(isV4: Boolean) {
        val buf = ByteArray(65536)
        while (running) {
            try {
                val sock = if (isV4) socketV4 else socketV6
                if (sock == null || sock.isClosed) {
                    Thread.sleep(1000)
                    createSockets()
                    continue
                }
                val pkt = DatagramPacket(buf, buf.size)
                sock.receive(pkt)
                // The buffer is reused for the next receive, so the payload must be copied out at
                // its real length first.
                val bytes = pkt.data.copyOf(pkt.length)
                val src = InetSocketAddress(pkt.address, pkt.port)
                // Any fresh datagram is proof this endpoint is alive
                trackEndpoint(src, isTraffic = true)
                val peerId = "udp:${src.address.hostAddress}:${src.port}"
                status("UDPrecv ${bytes.size}B t=${if (bytes.isNotEmpty()) bytes[0].toInt() and 0xFF else -1} from ${src.address.hostAddress}:${src.port}")
                
                // The checks run in order, so a datagram that Wire.isDagFrame accepts is never
                // tested as a hello, a raw frame or a STUN response.
                if (Wire.isDagFrame(bytes)) {
                    reassembler.offer(peerId, bytes)
                } else if (isHello(bytes)) {
                    handleHello(bytes, src, peerId)
                } else if (bytes.isNotEmpty() && bytes[0] >= 13 && bytes[0] < 17) {
                    // Frame types 13..16 go straight to the logical handler
                    val msgId = ByteArray(16).also { rng.nextBytes(it) }
                    // Raw frames carry no message ID of their own, so each one gets a fresh random
                    // msgId.
                    onLogical(this, peerId, bytes, msgId)
                } else if (isStunResponse(bytes)) {
                    // Handle STUN Binding Response
                    handleStunResponse(bytes)
                }
            } catch (e: Exception) {
                // Once stop closes the sockets, receive throws and running is false, so the loop
                // exits.
                if (running) Thread.sleep(1000)
                else break
            }
        }
    }

    /**
     * The 37 bytes are 4 magic bytes, 1 flag byte and a 32-byte hash, the minimum handleHello
     * indexes into.
     */
    private fun isHello(b: ByteArray): Boolean {
        if (b.size < 37) return false
        return b[0] == helloMagic[0] && b[1] == helloMagic[1] && b[2] == helloMagic[2] && b[3] == helloMagic[3]
    }

    /**
     * Matches a Binding success type (0x0101) with the first two magic-cookie bytes. The 20-byte
     * minimum is the header that handleStunResponse reads.
     */
    private fun isStunResponse(b: ByteArray): Boolean {
        if (b.size < 20) return false
        return (b[0] == 0x01.toByte() && b[1] == 0x01.toByte() && b[4] == 0x21.toByte() && b[5] == 0x12.toByte())
    }

    /**
     * Passes the sender's hash upward as a 33-byte frame: type byte 8 followed by the 32 hash
     * bytes.
     */
    private fun handleHello(data: ByteArray, src: InetSocketAddress, peerId: String) {
        val peerHash = data.copyOfRange(5, 37)
        val msgId = ByteArray(16).also { rng.nextBytes(it) }

        // Report the peer's hash as a type-8 frame
        val res = ByteArray(33)
        res[0] = 0x08
        System.arraycopy(peerHash, 0, res, 1, 32)
        onLogical(this, peerId, res, msgId)

        // Only requests get a reply, and a reply carries flag 1. This keeps two nodes from echoing
        // hellos back and forth forever.
        if (data[4] == 0.toByte()) {
            // Reply only to requests (flag 0); replies carry flag 1
            val hash = getLocalHash() ?: return
            val reply = helloMagic + byteArrayOf(1) + hash
            sendRaw(reply, src)
        }
    }

    private fun sendHello(to: InetSocketAddress) {
        val hash = getLocalHash() ?: return
        val hello = helloMagic + byteArrayOf(0) + hash
        sendRaw(hello, to)
    }

    /**
     * Queues one datagram on the sender thread and picks the socket by the target's address
     * family.
     */
    private fun sendRaw(data: ByteArray, to: InetSocketAddress) {
        sender.execute {
            try {
                var sockToUse = if (to.address is Inet4Address) socketV4 else socketV6
                if (sockToUse == null || sockToUse.isClosed) {
                    // A missing socket is recreated once and then looked up again. If it is still
                    // null, the send is skipped.
                    createSockets()
                    sockToUse = if (to.address is Inet4Address) socketV4 else socketV6
                }
                sockToUse?.send(DatagramPacket(data, data.size, to.address, to.port))
            } catch (e: Exception) {
                createSockets() // Reset socket on send failure
            }
        }
    }

    /**
     * Takes a snapshot of the known targets on the caller's thread, so endpoints added while the
     * task waits in the queue are not sent this message.
     */
    override fun broadcastUnencrypted(bytes: ByteArray) {
        val frames = Wire.fragment(bytes, maxPayload)
        val knownTargets = synchronized(knownEndpoints) { knownEndpoints.keys.toList() }
        // 0x0D and 0x10 are frame types 13 and 16, the only ones that also trigger the subnet
        // sweep below.
        val isDiscovery = bytes.isNotEmpty() && (bytes[0].toInt() == 0x0D || bytes[0].toInt() == 0x10)
        status("UDPsend t=${if (bytes.isNotEmpty()) bytes[0].toInt() and 0xFF else -1} ${bytes.size}B frames=${frames.size} known=${knownTargets.size} sweep=$isDiscovery v4=${getLocalEndpoints().filterIsInstance<Inet4Address>().firstOrNull()?.hostAddress}")
        
        sender.execute {
            // 1. IPv4/IPv6 known peers
            for (t in knownTargets) {
                for (f in frames) {
                    sendOne(f, t)
                }
            }
            // 2. Multicast (always IPv4 for group)
            runCatching {
                val group = InetAddress.getByName("239.255.255.250")
                val target = InetSocketAddress(group, PORT)
                // The multicast send always runs, so peers on the LAN that are not yet in the
                // table still receive the frames.
                for (f in frames) sendOne(f, target)
            }
            // 3. Subnet sweep, only for frame types 13 and 16
            if (isDiscovery) {
                getLocalEndpoints().filterIsInstance<Inet4Address>().firstOrNull()?.let { selfIp ->
                    val bytesArray = selfIp.address
                    val base = bytesArray.clone()
                    val self = base[3].toInt() and 0xFF
                    // Every fragment goes to each of the 253 other hosts in the /24, so a
                    // 3-fragment message produces 759 datagrams.
                    for (i in 1..254) {
                        if (i == self) continue
                        base[3] = i.toByte()
                        val target = InetSocketAddress(InetAddress.getByAddress(base.clone()), PORT)
                        for (f in frames) {
                            sendOne(f, target)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on whatever thread calls it, normally inside a sender task. A failure only recreates
     * the sockets, and that frame is not sent again.
     */
    private fun sendOne(frame: ByteArray, to: InetSocketAddress) {
        try {
            val sockToUse = if (to.address is Inet4Address) socketV4 else socketV6
            sockToUse?.send(DatagramPacket(frame, frame.size, to.address, to.port))
        } catch (e: Exception) {
            createSockets() // Reset socket if it dies
        }
    }

    /**
     * Unlike broadcastUnencrypted, this sends only to the one endpoint that peerId names.
     */
    override fun sendTo(peerId: String, bytes: ByteArray) {
        val parts = peerId.removePrefix("udp:").split(":")
        if (parts.size < 2) return
        val portStr = parts.last()
        // The last colon separates the port, so "udp:2001:db8::5:54346" gives ip "2001:db8::5" and
        // port "54346".
        val ip = parts.take(parts.size - 1).joinToString(":")
        
        sender.execute {
            try {
                val addr = InetAddress.getByName(ip)
                val target = InetSocketAddress(addr, portStr.toInt())
                for (f in Wire.fragment(bytes, maxPayload)) {
                    val sockToUse = if (addr is Inet4Address) socketV4 else socketV6
                    sockToUse?.send(DatagramPacket(f, f.size, target.address, target.port))
                }
            } catch (_: Exception) {}
        }
    }

    // --- Peer Exchange (PEX) ---
    fun generatePexPayload(): ByteArray? {
        // A set, so an endpoint that is both local and already known appears only once.
        val toSend = mutableSetOf<InetSocketAddress>()
        val localEndpointsObj = getLocalEndpoints()
        localEndpointsObj.forEach { local ->
            val port = if (local is Inet4Address) PORT else IPV6_PORT
            toSend.add(InetSocketAddress(local, port))
        }
        publicEndpoint?.let { toSend.add(it) }
        synchronized(knownEndpoints) {
            toSend.addAll(knownEndpoints.keys)
        }
        // Include a decent number of peers but keep it under ~1000 bytes
        val selection = toSend.shuffled().take(50)
        if (selection.isEmpty()) return null
        // The buffer is sized for the worst case of all IPv6 entries. IPv4 entries use 7 bytes, so
        // only the written prefix is copied out.
        val buf = ByteBuffer.allocate(selection.size * 19)
        for (p in selection) {
            val ip = p.address.address
            if (ip.size == 4) {
                buf.put(0x04)
                buf.put(ip)
                // Ports above 32767 turn negative as a Short but keep their two bytes, and the
                // reader restores them with an 0xFFFF mask.
                buf.putShort(p.port.toShort())
            } else if (ip.size == 16) {
                buf.put(0x06)
                buf.put(ip)
                buf.putShort(p.port.toShort())
            }
        }
        val out = ByteArray(buf.position())
        buf.rewind()
        buf.get(out)
        return out
    }

    /**
     * Adds every well-formed entry to the table with no traffic timestamp, so the next discovery
     * cycle sends each of them a hello.
     */
    fun handlePexPayload(data: ByteArray) {
        val buf = ByteBuffer.wrap(data)
        while (buf.hasRemaining()) {
            val type = buf.get().toInt()
            // An unknown family byte stops parsing of the whole payload, because entry boundaries
            // can no longer be found.
            val plen = if (type == 0x04) 4 else if (type == 0x06) 16 else return
            // A truncated last entry is dropped, and any entries before it are kept.
            if (buf.remaining() < plen + 2) break
            val ip = ByteArray(plen)
            buf.get(ip)
            val port = buf.short.toInt() and 0xFFFF
            try {
                val addr = InetSocketAddress(InetAddress.getByAddress(ip), port)
                trackEndpoint(addr, isTraffic = false)
            } catch (_: Exception) {}
        }
    }

    // --- STUN (IPv4 NAT Traversal) ---
    private val stunServers = listOf(
        "stun.l.google.com" to 19302,
        "stun.services.mozilla.com" to 3478
    )
    /**
     * Advances on each request, so requests alternate between the servers in list order.
     */
    private var stunIndex = 0
    /**
     * Counts the extra requests sent this cycle after non-routable answers. The STUN loop and the
     * network callback reset it.
     */
    @Volatile private var stunRetries = 0
    /**
     * Holds the transaction ID of the latest request. A response is accepted only if it echoes
     * this ID, so replies to older requests are ignored.
     */
    @Volatile private var stunTid: ByteArray? = null

    /**
     * onAvailable fires whenever a network becomes the default, and the public endpoint may change
     * with it.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (running) {
                createSockets()
                stunRetries = 0 // Reset cycle on network change
                sendStunRequest()
            }
        }
    }
    private var connManager: ConnectivityManager? = null
    /**
     * Set only by a STUN answer whose mapped IPv4 address passes isPublicRoutableIpv4. It is then
     * included in PEX payloads and getPublicIps.
     */
    @Volatile private var publicEndpoint: InetSocketAddress? = null

    /**
     * The request is a bare 20-byte header with no attributes, and it is always sent over the IPv4
     * socket.
     */
    private fun sendStunRequest() {
        sender.execute {
            try {
                // Ensure socket is ready
                if (socketV4 == null || socketV4?.isClosed == true) createSockets()

                val (host, port) = stunServers[stunIndex % stunServers.size]
                stunIndex++
                
                val server = InetAddress.getByName(host)
                val req = ByteArray(20)
                // Message Type: Binding Request (0x0001)
                req[0] = 0x00; req[1] = 0x01
                // Message Length: 0
                req[2] = 0x00; req[3] = 0x00
                // Magic Cookie: 0x2112A442
                req[4] = 0x21.toByte(); req[5] = 0x12.toByte(); req[6] = 0xA4.toByte(); req[7] = 0x42.toByte()
                // Transaction ID (12 bytes)
                val tid = ByteArray(12).also { rng.nextBytes(it) }
                System.arraycopy(tid, 0, req, 8, 12)
                // This is stored before the send, so a fast reply still finds the matching ID.
                stunTid = tid

                socketV4?.send(DatagramPacket(req, req.size, server, port))
            } catch (_: Exception) {}
        }
    }

    /**
     * Accepts only IPv4 addresses that none of the JDK flags or the fixed prefixes below exclude.
     */
    private fun isPublicRoutableIpv4(addr: InetAddress): Boolean {
        if (addr !is Inet4Address || addr.isAnyLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isSiteLocalAddress || addr.isMulticastAddress) return false
        val b = addr.address
        val b0 = b[0].toInt() and 0xFF
        val b1 = b[1].toInt() and 0xFF
        return when {
            b0 == 10 -> false
            b0 == 172 && b1 in 16..31 -> false
            b0 == 192 && b1 == 168 -> false
            b0 == 100 && b1 in 64..127 -> false // carrier-grade NAT range
            b0 == 192 && b1 == 0 && (b[2].toInt() and 0xFF) == 2 -> false
            b0 == 198 && b1 == 51 && (b[2].toInt() and 0xFF) == 100 -> false
            b0 == 203 && b1 == 0 && (b[2].toInt() and 0xFF) == 113 -> false
            b0 == 198 && b1 in 18..19 -> false
            else -> true
        }
    }

    /**
     * Walks the attributes in TLV form within the declared length and acts on the first IPv4
     * XOR-MAPPED-ADDRESS it finds.
     */
    private fun handleStunResponse(data: ByteArray) {
        // Simple parse for XOR-MAPPED-ADDRESS (0x0020)
        val expectedTid = stunTid ?: return
        if (!data.copyOfRange(8, 20).contentEquals(expectedTid)) return
        val len = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        // The declared length is clipped to what actually arrived, so a header claiming more bytes
        // than were received is not trusted.
        val end = minOf(data.size, 20 + len)
        var pos = 20
        while (pos + 4 <= end) {
            val attrType = ((data[pos].toInt() and 0xFF) shl 8) or (data[pos+1].toInt() and 0xFF)
            val attrLen = ((data[pos+2].toInt() and 0xFF) shl 8) or (data[pos+3].toInt() and 0xFF)
            val valPos = pos + 4
            if (attrType == 0x0020 && attrLen >= 8) {
                if (data[valPos + 1] == 0x01.toByte()) { // IPv4
                    val xport = (((data[valPos+2].toInt() and 0xFF) shl 8) or (data[valPos+3].toInt() and 0xFF))
                    // A port of 54345 (0xD449) arrives XOR'd with 0x2112 as 0xF55B, and XOR'ing it
                    // again gives back 54345.
                    val port = xport xor 0x2112 // 0x2112A442 >> 16
                    val xipBytes = ByteArray(4)
                    // Each address byte is un-XOR'd with the matching byte of the magic cookie.
                    xipBytes[0] = (data[valPos+4].toInt() xor 0x21).toByte()
                    xipBytes[1] = (data[valPos+5].toInt() xor 0x12).toByte()
                    xipBytes[2] = (data[valPos+6].toInt() xor 0xA4).toByte()
                    xipBytes[3] = (data[valPos+7].toInt() xor 0x42).toByte()
                    try {
                        val pip = InetAddress.getByAddress(xipBytes)
                        if (isPublicRoutableIpv4(pip)) {
                            val newPub = InetSocketAddress(pip, port)
                            if (publicEndpoint != newPub) {
                                publicEndpoint = newPub
                                status("STUN: Network routed publicly at ${pip.hostAddress}:$port")
                            }
                        } else {
                            status("STUN: Ignored non-routable public IP ${pip.hostAddress}")
                            // Retry with the next server, at most once per remaining server this cycle
                            if (stunRetries < stunServers.size - 1) {
                                // With two servers this allows one extra request per cycle, and
                                // that request goes to the next server in rotation.
                                stunRetries++
                                sendStunRequest()
                            }
                        }
                    } catch (_: Exception) {}
                }
            }
            // Attribute values are padded to 4 bytes, so a length of 5 advances 8 bytes and a
            // length of 8 also advances 8.
            pos = valPos + ((attrLen + 3) and 3.inv())
        }
    }

    /**
     * Accepts "host:port", "[v6]:port" or a bare host, and fills in the family's default port when
     * none is given.
     */
    override fun addPeers(ips: List<String>) {
        for (t in ips) {
            // Robust split: handles "1.2.3.4:54345", "[fd00::1]:54346", and "[fd00::1]"
            val (ip, port) = if (t.startsWith("[")) {
                val endIdx = t.indexOf("]")
                // A bracket with no ":port" after it falls through to the whole string, brackets
                // included, as the host.
                if (endIdx > 0 && t.length > endIdx + 1 && t[endIdx + 1] == ':') {
                    t.substring(1, endIdx) to t.substring(endIdx + 2)
                } else {
                    t to ""
                }
            } else if (t.contains(":") && t.indexOf(":") == t.lastIndexOf(":")) {
                // IPv4 with port (single colon)
                t.substringBefore(":") to t.substringAfter(":")
            } else {
                // IPv6 without brackets or IPv4 without port
                t to ""
            }

            try {
                val inet = InetAddress.getByName(ip.trim())
                val pNum = port.toIntOrNull() ?: (if (inet is Inet4Address) PORT else IPV6_PORT)
                val addr = InetSocketAddress(inet, pNum)
                
                // Track it without a traffic timestamp and send a hello
                trackEndpoint(addr, isTraffic = false)
                sendHello(addr)
            } catch (e: Exception) { 
                status("UDP Mesh: bad target '$t': ${e.message}")
            }
        }
    }

    /**
     * Clearing running first makes the receive threads treat the coming socket-close exceptions as
     * a signal to exit.
     */
    override fun stop() {
        running = false
        try { connManager?.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        try { multicastLock?.release() } catch (_: Exception) {}
        socketV4?.close()
        socketV6?.close()
        knownEndpoints.clear()
        // shutdownNow drops sends still queued, and the executor cannot be reused, so stop is
        // final for this instance.
        sender.shutdownNow()
    }

    /**
     * IPv4 and IPv6 use separate fixed ports, and peers that send no explicit port are assumed to
     * use these.
     */
    companion object {
        private const val PORT = 54345
        private const val IPV6_PORT = 54346
    }
}
