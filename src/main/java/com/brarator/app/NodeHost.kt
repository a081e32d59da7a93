/*
 * Builds and owns one node's whole runtime: the data directory, the chat node, the endpoint
 * database, the UDP and optional LoRa transports, the rendezvous service, and a sync engine fed by
 * DAG, dict and blob sources, all joined through the TransportHub. The constructor only wires
 * these parts together. start launches the UDP transport and two daemon loops, sync and discovery.
 * Both loops watch one shared CountDownLatch. close releases that latch and then stops the
 * transports before closing both databases.
 */
package com.brarator.app

import com.brarator.crypto.CryptoInstaller
import com.brarator.dag.ChatNode
import com.brarator.dag.DagDatabase
import com.brarator.net.ConnectionSettings
import com.brarator.net.EndpointRegistry
import com.brarator.net.InviteRendezvous
import com.brarator.net.LoRaSerialTransport
import com.brarator.net.TransportHub
import com.brarator.net.UdpMeshTransport
import com.brarator.sync.SyncEngine

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Wires the [ChatNode], the transports under a [TransportHub] and the
 * [SyncEngine] together, and runs the background sync and discovery loops.
 */
class NodeHost(
    val directory: File,
    username: String,
    firstName: String,
    lastName: String,
    private val log: (String) -> Unit,
    /**
     * Optional LoRa serial device, e.g. "COM3" or "/dev/ttyUSB0"; null = off.
     */
    loRaDevice: String? = null,
    loRaBaud: Int = 115200,
) : AutoCloseable {
    /** The raw transport surface. */
    val hub: TransportHub

    val node: ChatNode
    val netDb: DagDatabase
    val endpoints: EndpointRegistry
    val udp: UdpMeshTransport

    /** LoRa driver (null when no device is given). */
    val loRa: LoRaSerialTransport?

    /** Invite rendezvous service. */
    val rendezvous: InviteRendezvous

    /** The single multi-source sync engine (DAG + dict + blobs). */
    val engine: SyncEngine
    private var discoveryThread: Thread? = null
    private var syncThread: Thread? = null

    /**
     * A one-shot latch: once close counts it down, every loop exits and later waits return at
     * once.
     */
    private val shutdown = CountDownLatch(1)

    /** The UI-facing network list. */
    val repository: Repository

    /** Invite authoring and decoding. */
    val invites: InviteService

    /** The join coordinator. */
    val join: JoinService

    init {
        // Restrict the data directory to the owner before anything opens
        // files in it.
        directory.mkdirs()
        // Each false,false call clears the permission for everyone, and the following true,true
        // call grants it back to the owner only.
        directory.setReadable(false, false)
        directory.setReadable(true, true)
        directory.setWritable(false, false)
        directory.setWritable(true, true)
        directory.setExecutable(false, false)
        directory.setExecutable(true, true)

        // Installed before the chat node is built, since the node opens its database and sets up
        // the identity right after.
        CryptoInstaller.installDefault()

        // The hub comes first: the chat node broadcasts through it.
        hub = TransportHub(log)
        // The node gets the hub for outgoing traffic, and the hub then gets the node so it can
        // deliver incoming traffic.
        node = ChatNode(
            File(directory, "brarator.db").path,
            hub,
            log,
        )
        hub.attach(node)
        // Runs after hub.attach so that the identity exists before any transport or sync source is
        // built on this node.
        node.ensureIdentity(username, firstName, lastName)

        // endpoints.db: learned endpoint addresses, kept apart from the chat DAG.
        netDb = DagDatabase(File(directory, "endpoints.db").path, false)
        endpoints = EndpointRegistry(netDb, log)
        // The UDP transport hands received data to the hub's onLogical and records endpoints in
        // the registry built on endpoints.db.
        udp = UdpMeshTransport(hub.localHash, hub::onLogical, endpoints, log)
        hub.attachUdp(udp)

        // LoRa: only when a device is configured. Frames whose first byte is
        // zero carry node bytes after that byte.
        loRa = if (loRaDevice != null) {
            LoRaSerialTransport({ msg: ByteArray ->
                if (msg.size > 1 && msg[0] == 0.toByte()) {
                    node.dagIngest(msg.copyOfRange(1, msg.size))
                }
            }, log).also { it.start(loRaDevice, loRaBaud); hub.attachLoRa(it) }
        } else {
            null
        }

        rendezvous = InviteRendezvous(hub, log)
        hub.attachRendezvous(rendezvous)

        // The three sources behind the single multi-source sync engine.
        val dagSource = com.brarator.sync.DagSyncSource(node)
        val dictSource = com.brarator.sync.DictSyncSource(node.dictStore) { net, user -> node.isMember(net, user) }
        val blobSource = com.brarator.sync.BlobSyncSource(node, log)
        val sources: List<com.brarator.sync.ISyncSource> = mutableListOf(dagSource, dictSource, blobSource)
        // engine BEFORE hub.attachSync: a peer arriving in the registration
        // window must see a live engine (the tick loop starts later).
        engine = SyncEngine(hub, sources, dagSource, log)
        // ConnectionSettings persist under the data dir.
        ConnectionSettings.load(directory)
        // The tree reads its state live through these lambdas on every call (networks, membership,
        // link cost, flags, receipt times), so it never holds a copy.
        val treeHost: com.brarator.sync.ITreeHost = com.brarator.sync.TreeHost(
            { node.myNetworks() },
            { net, user -> node.isMember(net, user) },
            { netHash -> hub.linkCostOf(netHash) },
            { com.brarator.sync.TreeFlags.local() },
            { signer, netHash -> dagSource.receiptAcceptedAt(signer, netHash) },
        )
        engine.tree = com.brarator.sync.SyncTree(hub, treeHost, node.myUserHash, log)
        hub.attachSync(engine)

        // Local changes kick the engine (level 0 = nodes / 1 = dict).
        node.onLocalNodeCreated = { engine.onLocalChange(0) }
        node.dictStore.onEntryStored = { engine.onLocalChange(1) }
        repository = Repository(node)
        invites = InviteService(node, log)
        join = JoinService(node, invites, rendezvous, hub, engine, log)
    }

    /** Kicks the sync engine and runs one discovery tick in the background. */
    fun nudge() {
        engine.kick()
        // Runs on a fresh daemon thread so that the caller does not block on a discovery pass;
        // errors are logged and not thrown.
        Thread({ try { hub.onSyncTick() } catch (e: Exception) { log("[Net] discovery error: ${e.message}") } }, "discovery-nudge").apply { isDaemon = true }.start()
    }

    fun start() {
        udp.start()

        syncThread = Thread({
            while (shutdown.count > 0) {
                var interval: Long
                // A tick that fails falls back to a 5-second wait before the next try.
                try { interval = engine.tick() } catch (e: Exception) { log("[Sync] tick error: ${e.message}"); interval = 5_000 }
                // Interruptible: close releases the latch instead of waiting out the sleep.
                engine.sleep(interval, shutdown)
            }
        }, "sync").apply { isDaemon = true }

        // When keys are wanted, kick a sync pass before the next tick.
        node.keys.onWanted = { engine.kick() }
        syncThread!!.start()

        // Discovery loop: runs the hub's tick every 5 seconds until shutdown.
        discoveryThread = Thread({
            while (shutdown.count > 0) {
                try { hub.onSyncTick() } catch (e: Exception) { log("[Net] discovery error: ${e.message}") }
                // Returns early as soon as close counts the latch down, so the loop exits without
                // finishing the 5-second wait.
                shutdown.await(5, TimeUnit.SECONDS)
            }
        }, "discovery").apply { isDaemon = true }

        discoveryThread!!.start()
    }

    override fun close() {
        // Release the background loops first, then stop the transports
        // before closing the databases.
        shutdown.countDown()
        syncThread?.join()
        discoveryThread?.join()
        udp.stop()
        loRa?.stop()
        node.close()
        netDb.close()
    }
}
