/*
 * Runs the Bluetooth LE section of a two-phone field test: it checks LE support, permissions and
 * the adapter, then hands off to a Session that advertises the kit service with this phone's test
 * id while scanning for the other phone's advert. The two test ids pick the role. The lower id
 * builds a Client that connects, negotiates MTU, priority and PHY, authenticates with a hello and
 * then measures round trip and throughput. The higher id runs a Server that serves only the link
 * whose hello carried the peer's id. The two sides exchange control messages by op code (1 ping, 2
 * pong, 3 and 4 statistics, 5 and 6 download stream, 7 goodbye, 8 reset, 9 hello) plus numbered
 * data packets. Every outcome is recorded, and finally blocks always release the scan, the advert,
 * the server and the link.
 */
package com.brarator.android.fieldtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import java.security.SecureRandom
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Test E, the Bluetooth LE group: advertise and scan for the other phone, connect,
 * negotiate MTU / PHY / connection priority, discover the kit GATT service, run an
 * application round trip, measure throughput in both directions and tear down.
 *
 * The role is decided from the two session test ids (the test id rides in the
 * advert's service data, [Roles]): the lower id is the GATT *client* (it connects
 * and measures), the higher id is the GATT *server* (it advertises and serves until
 * the other phone says goodbye, one authenticated connection only, all other links
 * refused).
 *
 * Every failure below is recorded and the session carries on.
 */
object BleProbe {

    // The kit's GATT layout.
    val SERVICE: UUID = UUID.fromString("5c1e7e57-7e1a-4b3a-9f1d-7e1abea70001")
    /**
     * Control channel: the client writes op-coded messages with response, and the server answers
     * with notifications on the same characteristic.
     */
    val CTRL: UUID = UUID.fromString("5c1e7e57-7e1a-4b3a-9f1d-7e1abea70002") // notify + write
    /**
     * Data channel for numbered test packets: the client uploads with writes that need no
     * response, and the server streams the download as notifications.
     */
    val DATA: UUID = UUID.fromString("5c1e7e57-7e1a-4b3a-9f1d-7e1abea70003") // notify + write-without-response
    /**
     * The standard Client Characteristic Configuration Descriptor; the client writes it on both
     * characteristics to turn notifications on.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Counted from the moment advertising starts; both the wait for the peer id and the client's
     * wait for the advert use it, and the server waits this plus 60 s (210 s) for a hello.
     */
    private const val RENDEZVOUS_MS = 150_000L
    /**
     * Length of the 1M/2M upload, and the duration the client asks the server to stream for the
     * download.
     */
    private const val THROUGHPUT_MS = 20_000L
    /**
     * Upload length used only once the link has moved to the Coded PHY.
     */
    private const val CODED_MS = 10_000L

    /**
     * Every probe the client side may record; whenever the client path cannot start or stops
     * early, each name not yet recorded is filled in, so the report always lists all of them.
     */
    private val CLIENT_PROBES = listOf(
        "ble.gatt_connect", "ble.mtu", "ble.connection_priority", "ble.phy_2m", "ble.rtt",
        "ble.throughput_up", "ble.throughput_down", "ble.coded_throughput", "ble.disconnect",
    )

    /**
     * Checks the gates in order (LE feature, adapter, permissions, adapter enabled); each failed
     * gate records one outcome and returns before any radio work starts.
     */
    fun run(ctx: Ctx) {
        val context = ctx.context
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ctx.record("ble.supported", unsupported("no Bluetooth LE on this phone (FEATURE_BLUETOOTH_LE)"))
            return
        }
        // A phone can report the LE feature and still return no adapter, so both cases are
        // checked.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            ctx.record("ble.supported", unsupported("no Bluetooth adapter"))
            return
        }
        ctx.record("ble.supported", pass("FEATURE_BLUETOOTH_LE present"))

        // API 31+ needs the BLUETOOTH_* trio; older phones need location for scanning.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        } else {
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // ctx.request returns the names still missing; any missing one ends the section with a
        // denied result that lists them.
        val missing = ctx.request(*permissions)
        if (missing.isNotEmpty()) {
            ctx.record("ble.permissions", denied("not granted: ${missing.joinToString()}"))
            return
        }

        // Record the LE PHY / advertising features of this phone.
        ctx.fact("LE features") {
            "2M PHY=${adapter.isLe2MPhySupported}, Coded PHY=${adapter.isLeCodedPhySupported}, " +
                "extended advertising=${adapter.isLeExtendedAdvertisingSupported}, " +
                "periodic advertising=${adapter.isLePeriodicAdvertisingSupported}, " +
                "max advertising data ${adapter.leMaximumAdvertisingDataLength} bytes, " +
                "multiple advertisement=${adapter.isMultipleAdvertisementSupported}"
        }
        // The feature facts above are recorded even with the radio off; only the live session
        // needs the adapter enabled.
        if (!adapter.isEnabled) {
            ctx.record("ble.adapter_on", fail("Bluetooth is OFF: turn it on and run section E again"))
            return
        }
        ctx.record("ble.adapter_on", pass("on"))

        // The Session owns the scan, the advert and the GATT server and releases all three in its
        // own finally block.
        Session(ctx, adapter).run()
    }

    /**
     * Advertise the kit service while scanning for the other phone's advert, learn the
     * other phone's test id, decide the role, then either connect as the GATT
     * client (the lower test id) or serve as the GATT server (the higher test id).
     */
    private class Session(val ctx: Ctx, val adapter: BluetoothAdapter) {
        /**
         * The two fields below are written only by this Session's own methods; advertising keeps
         * the callback so run can stop the advert, and scanning guards the unsubscribe.
         */
        val c: Context = ctx.context
        val manager = c.getSystemService(BluetoothManager::class.java)
        var advertising: AdvertiseCallback? = null
        var scanning = false
        /**
         * Stays null when opening the GATT server failed; serve then records that the other phone
         * cannot measure.
         */
        var server: Server? = null

        /**
         * Shared between the scan callback and the waiting loops. The first advert that passes the
         * filter sets device through compareAndSet, so the first sighting wins and later sightings
         * only add RSSI samples.
         */
        inner class Found {
            val device = AtomicReference<BluetoothDevice?>(null)
            val rssis = Collections.synchronizedList(ArrayList<Double>())
            @Volatile var foundAt: Long = 0
            @Volatile var scanError: String? = null
            /**
             * Takes the median under the list's own lock so the scan callback cannot add a sample
             * mid-read; with no samples yet it reports "?".
             */
            fun rssi(): String = synchronized(rssis) {
                if (rssis.isEmpty()) "?"
                else "median ${Stats.num(Stats.median(rssis)!!)} dBm over ${rssis.size} samples"
            }
        }

        /**
         * The order matters: the scan starts first, the server opens before the advert goes out so
         * a client that sees the advert finds the service, and t0 is taken once this phone is
         * visible.
         */
        fun run() {
            try {
                val found = scan()
                ctx.fact("Bluetooth radio with E listening") { BleRadio.diagnostics() }
                try {
                    // A failed open is recorded and the session goes on with server left null, so
                    // the advert still lets the other phone find this one.
                    server = Server(ctx).also { it.open(manager) }
                } catch (e: Exception) {
                    ctx.record("ble.gatt_server_open", fail("could not open a GATT server", e))
                }
                advertise()
                val t0 = System.currentTimeMillis()

                // The peer id can come from this scan or from elsewhere (ctx.peer.seenVia lists
                // the sources), so the wait polls the shared peer record rather than the Found
                // object.
                val peerId = waitForPeerId(found, t0)
                val role = GattRoles.decide(ctx.testId, peerId)
                ctx.fact("role in E") {
                    val how = when (role) {
                        GattRoles.Role.CLIENT -> "GATT client (our test id ${ctx.testId} is lower than $peerId): this phone connects and measures"
                        GattRoles.Role.SERVER -> "GATT server (our test id ${ctx.testId} is higher than $peerId): the other phone connects and measures"
                        GattRoles.Role.UNKNOWN -> "unknown: " + (if (peerId == null) "the other phone's test id was never learned (lock-step or E's scan)" else "both phones have the same test id")
                    }
                    "$how; the other phone's id known from: ${ctx.peer.seenVia.joinToString(", ").ifEmpty { "nowhere" }}"
                }
                when (role) {
                    GattRoles.Role.CLIENT -> client(found, peerId!!, t0)
                    GattRoles.Role.SERVER -> serve(found, t0)
                    // With no usable role, nobody connects, but the scan and connect probes are
                    // still recorded so the report stays complete.
                    GattRoles.Role.UNKNOWN -> {
                        ctx.record(
                            "ble.scan_peer",
                            if (found.device.get() != null) pass("seen, RSSI ${found.rssi()}")
                            else noPeer("the other phone's advertisement was never seen in ${RENDEZVOUS_MS / 1000} s"),
                        )
                        ctx.record("ble.gatt_connect", if (peerId == null) noPeer() else fail("both phones have the same test id: nobody connects"))
                    }
                }
            } finally {
                // Teardown order: scanning and advertising stop and the server closes before the
                // last radio diagnostics, so those show the state after release.
                stopScan()
                advertising?.let { BleRadio.stopAdvert(adapter, "E", it) }
                advertising = null
                server?.close()
                ctx.fact("Bluetooth radio at the end of E") { BleRadio.diagnostics() }
            }
        }

        /**
         * Connectable, low-latency, high-power advertising, because the client connects straight
         * from this advert; the device name is left out of both packets, leaving room for the
         * 128-bit service UUID and the id.
         */
        fun advertise() {
            val advertiser = adapter.bluetoothLeAdvertiser
            if (advertiser == null) {
                ctx.record("ble.advertise", unsupported("no LE advertiser (peripheral mode not supported)"))
                return
            }
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .build()
            val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(SERVICE))
                .setIncludeDeviceName(false)
                .build()
            // The test id rides in the scan response as one service-data field.
            val scanResponse = AdvertiseData.Builder()
                .addServiceData(ParcelUuid(SERVICE), Roles.idBytes(ctx.testId))
                .setIncludeDeviceName(false)
                .build()
            // startAdvert returns either a callback or a reason; the callback is kept so run's
            // finally block can stop this advert.
            val (cb, reason) = BleRadio.startAdvert(adapter, "E", settings, data, scanResponse)
            advertising = cb
            ctx.record("ble.advertise", if (cb != null) pass("advertising the kit service with id ${ctx.testId} (advertisers running: ${BleRadio.slots.count()})") else fail("startAdvertising: $reason"))
        }

        /**
         * Subscribes to the shared scanner under the name "E" and returns at once; results keep
         * arriving on the scanner's thread and fill the returned Found until stopScan.
         */
        fun scan(): Found {
            val found = Found()
            val error = BleRadio.subscribe(c, "E") { r ->
                // The other phone's test id rides in its advert's service data; a result
                // with our own id or without a usable id does not count as "the other phone".
                val peer = GattRoles.peerIdFromAdvert(r.scanRecord?.getServiceData(ParcelUuid(SERVICE)), ctx.testId) ?: return@subscribe
                // An id that the peer record refuses is ignored, so adverts from a third phone
                // never become the target.
                if (!ctx.peer.saw(peer, "BLE")) return@subscribe
                if (found.device.compareAndSet(null, r.device)) {
                    found.foundAt = System.currentTimeMillis()
                    ctx.log("BLE: found the other phone's E advert (${peer}), RSSI ${r.rssi} dBm")
                }
                // Capped at 200 samples so a long rendezvous keeps memory bounded; samples arrive
                // only after the id checks above.
                synchronized(found.rssis) { if (found.rssis.size < 200) found.rssis.add(r.rssi.toDouble()) }
            }
            // Set even when subscribing failed, so stopScan still unsubscribes whatever was
            // registered.
            scanning = true
            if (error != null) {
                // The stored error ends both wait loops early, because no advert can arrive
                // without a scan.
                found.scanError = "could not scan: $error"
                ctx.record("ble.scan", fail(found.scanError!!))
            }
            return found
        }

        fun stopScan() {
            if (scanning) BleRadio.unsubscribe("E")
            scanning = false
        }

        /** Wait for the other phone's test id (it may be set from any thread). */
        fun waitForPeerId(found: Found, t0: Long): String? {
            while (true) {
                val id = ctx.peer.id
                if (id != null) return id
                if (System.currentTimeMillis() - t0 >= RENDEZVOUS_MS) return null
                if (found.scanError != null) return null // cannot learn more without a scan
                if (!ctx.sleep(500)) return null
            }
        }

        /** Wait for the other phone's advert, then connect to it as the GATT client and measure. */
        fun client(found: Found, peerId: String, t0: Long) {
            while (found.device.get() == null && System.currentTimeMillis() - t0 < RENDEZVOUS_MS && found.scanError == null) {
                if (!ctx.sleep(500)) return
            }
            val device = found.device.get()
            if (device == null) {
                ctx.record(
                    "ble.scan_peer",
                    if (found.scanError != null) fail(found.scanError!!) else noPeer("the other phone's ($peerId) E advert was never seen in ${RENDEZVOUS_MS / 1000} s"),
                )
                // Without a device nothing can be measured, so every client probe is recorded as
                // having no peer.
                for (n in CLIENT_PROBES) ctx.record(n, noPeer("the other phone's E advert was never seen"))
                return
            }
            // Give the other phone (the GATT server) a moment to be fully up before we connect.
            ctx.sleep(3_000)
            ctx.record("ble.scan_peer", pass("found after ${ReportFormat.seconds((found.foundAt - t0).coerceAtLeast(0L))}, RSSI ${found.rssi()}"))
            // Once the device is fixed the scan is no longer needed, so it stops here before
            // connecting; the RSSI samples stop growing.
            stopScan()
            Client(ctx, adapter, device).run()
        }

        /** Serve the GATT service and host the other phone's measurement, until it says goodbye. */
        fun serve(found: Found, t0: Long) {
            val server = server
            if (server == null) {
                ctx.record("ble.gatt_server", fail("no GATT server on this phone, so the other phone cannot measure"))
                return
            }
            ctx.log("BLE: waiting for the other phone to connect and say hello (GATT server)")
            // Generous wait: the other phone may reach this section later than this one.
            while (server.gate.get()?.client == null && System.currentTimeMillis() - t0 < RENDEZVOUS_MS + 60_000) {
                if (!ctx.sleep(500)) return
            }
            val gate = server.gate.get()
            // If the gate was never created (the peer id was never known), the count of links
            // noted before it is used instead.
            val others = gate?.otherLinks() ?: server.unknownLinks()
            val othersNote = if (others > 0) "; $others other Bluetooth link(s) were reported to our server and ignored (kit 1.4 mistook such a link for the other phone)" else ""
            if (gate?.client == null) {
                ctx.record("ble.scan_peer", if (found.device.get() != null) pass("seen, RSSI ${found.rssi()}") else noPeer("the other phone's E advert was never seen"))
                // Refused hellos are reported only when a gate exists to have refused them.
                val refused = if (gate != null && gate.refusedHellos > 0) "; ${gate.refusedHellos} hello(s) with a wrong test id refused" else ""
                ctx.record("ble.gatt_server", noPeer("the other phone never connected and introduced itself in ${(RENDEZVOUS_MS + 60_000) / 1000} s (it is the client: lower test id)$othersNote$refused"))
                return
            }

            ctx.log("BLE: the other phone connected and said hello; serving until it says goodbye")
            ctx.record("ble.scan_peer", if (found.device.get() != null) pass("seen after ${ReportFormat.seconds((found.foundAt - t0).coerceAtLeast(0L))}, RSSI ${found.rssi()} (we are the GATT server)") else skipped("not seen by our scan, but the other phone found us and connected"))
            // Serving lasts until goodbye, a disconnect of the served link, or 240 s, whichever
            // comes first; the measurements themselves happen on the client phone.
            val deadline = System.currentTimeMillis() + 240_000
            while (System.currentTimeMillis() < deadline && !server.bye && server.connected) if (!ctx.sleep(500)) break

            val up = server.up.snapshot()
            // The server side counts as passed once it has answered at least one ping or received
            // at least one upload packet.
            val ok = server.pings > 0 || up.packets > 0
            val summary = "the other phone connected and said hello; MTU ${server.mtu()}, PHY tx/rx ${phy(server.txPhy)}/${phy(server.rxPhy)}; " +
                "answered ${server.pings} pings; received ${up.packets} packets (${up.bytes} bytes); " +
                "streamed ${server.streamed} notifications; " +
                (if (server.bye) "goodbye received" else if (!server.connected) "client disconnected" else "timed out") +
                othersNote + "\n(throughput and RTT are measured by the client phone: see its report)"
            ctx.record("ble.gatt_server", if (ok) pass(summary) else fail(summary))
        }
    }

    /** The GATT-server state: only the link that said hello is served; everything else is refused. */
    private class Server(val ctx: Ctx) {
        // The connection gate: no link is served and its events are ignored until
        // its address has introduced itself with the other phone's session test id
        // (ctrl hello). A wrong id or a second device after the first is refused.
        // `unknownLinks` counts the links reported before the gate existed.
        @Volatile var device: BluetoothDevice? = null
        /**
         * Set true only when a hello is accepted, and false only when that same link disconnects;
         * the download stream and serve's loop both stop on it.
         */
        @Volatile var connected = false
        /**
         * Falls back to 23, the minimum ATT MTU, until the served link has reported a larger one.
         */
        fun mtu(): Int = device?.address?.let { mtus[it] } ?: 23
        fun unknownLinks(): Int = early.size
        val gate = AtomicReference<ServerGate?>(null)
        private val mtus: MutableMap<String, Int> = Collections.synchronizedMap(LinkedHashMap())
        /**
         * Addresses of links that connected before the gate existed, capped at 16; gateNow replays
         * them into the new gate.
         */
        private val early: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

        @Volatile var pings = 0
        @Volatile var streamed = 0
        @Volatile var txPhy = 0
        @Volatile var rxPhy = 0
        @Volatile var bye = false
        val up = StreamCounter()

        /**
         * Gets one permit per onNotificationSent, so notify can wait for its own notification
         * before the next one goes out.
         */
        private val sent = Semaphore(0)
        /**
         * A single daemon thread, so pings, statistics and streams are handled one at a time in
         * arrival order and never block the binder thread or keep the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "fieldtest-ble-server").apply { isDaemon = true } }
        /**
         * open waits on this latch until onServiceAdded fires, whatever status that callback
         * carries.
         */
        private val added = CountDownLatch(1)
        var gatt: BluetoothGattServer? = null
        lateinit var ctrl: BluetoothGattCharacteristic
        lateinit var data: BluetoothGattCharacteristic

        val callback = object : BluetoothGattServerCallback() {
            override fun onServiceAdded(status: Int, service: BluetoothGattService?) = added.countDown()

            override fun onConnectionStateChange(dev: BluetoothDevice?, status: Int, newState: Int) {
                val address = dev?.address ?: return
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    val g = gateNow()
                    // With no gate yet, the address is only remembered; the cap of 16 bounds
                    // memory under a flood of connections.
                    if (g != null) g.linked(address) else if (early.size < 16) early.add(address)
                    ctx.log("BLE server: a link connected (status $status); served only after the other phone's hello")
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && isClient(dev)) {
                    connected = false
                    ctx.log("BLE server: the other phone disconnected (status $status)")
                }
            }

            override fun onMtuChanged(dev: BluetoothDevice?, newMtu: Int) {
                val address = dev?.address ?: return
                // Cap the map at 16 entries (only previously-seen links may
                // update): a flood of distinct spoofed addresses must not grow
                // memory without bound.
                if (mtus.size < 16 || mtus.containsKey(address)) mtus[address] = newMtu.coerceIn(23, 517)
            }
            override fun onPhyUpdate(dev: BluetoothDevice?, tx: Int, rx: Int, status: Int) {
                // Only the served link's PHY is kept for the summary; both values stay 0 until an
                // update arrives, and phy() shows 0 as "?".
                if (isClient(dev)) { txPhy = tx; rxPhy = rx }
            }

            // Released for every sent notification, whatever its status or device.
            override fun onNotificationSent(dev: BluetoothDevice?, status: Int) = sent.release()

            override fun onDescriptorWriteRequest(dev: BluetoothDevice?, requestId: Int, descriptor: BluetoothGattDescriptor?, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
                // Every descriptor write, such as the client's CCCD enable, is acknowledged with
                // success; the value is not stored.
                if (responseNeeded) gatt?.sendResponse(dev, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }

            override fun onCharacteristicWriteRequest(dev: BluetoothDevice?, requestId: Int, characteristic: BluetoothGattCharacteristic?, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
                // The response goes out before any gate check, so a refused write still looks
                // successful at the ATT level; only whole, single, offset-0 writes are treated as
                // messages.
                if (responseNeeded) gatt?.sendResponse(dev, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                if (dev == null || preparedWrite || offset != 0) return
                when (characteristic?.uuid) {
                    DATA ->
                        if (isClient(dev)) BleCtrl.dataSeq(value)?.let { up.add(it.toInt(), value!!.size) }
                    CTRL -> {
                        val msg = BleCtrl.decode(value) ?: return
                        // Only the hello (op 9) may pass an ungated link: it is the
                        // authentication and must carry the other phone's session
                        // test id. Anything else from an unauthenticated link is
                        // dropped before dispatch.
                        if (msg.op == 9) {
                            val id = BleCtrl.helloId(msg) ?: return
                            // Accept only an id that is not ours and that the peer record accepts.
                            if (id != ctx.testId && ctx.peer.saw(id, "BLE (E hello)")) {
                                // A null gate means the peer id is still unknown or is not a
                                // session id, and the hello is dropped without an answer beyond
                                // the ATT response.
                                val g = gateNow() ?: return
                                // The gate refuses a hello with the wrong id or from a second
                                // device once one has been accepted.
                                if (g.hello(dev.address, id)) {
                                    if (device == null) ctx.log("BLE server: hello from the other phone ($id); serving it")
                                    device = dev; connected = true
                                } else {
                                    ctx.log("BLE server: refused a hello (not the other phone's test id, or a second device)")
                                }
                            }
                            return
                        }
                        // Every op other than the hello is dropped unless it comes from the link
                        // that passed the gate.
                        if (!isClient(dev)) return
                        worker.execute { handle(dev, msg) } // blocking replies run off the binder thread
                    }
                }
            }
        }

        /** The gate is created on first use, with the session test id read now. */
        private fun gateNow(): ServerGate? {
            gate.get()?.let { return it }
            val peerId = ctx.peer.id ?: return null // not introduced yet: links wait
            if (!Roles.isValid(peerId)) return null // a non-session id owns no kit (wrong-peer guard)
            val created = ServerGate(peerId)
            synchronized(early) { early.forEach { created.linked(it) } }
            return if (gate.compareAndSet(null, created)) created else gate.get()
        }

        /** The client is whichever link authenticated with the hello. */
        private fun isClient(dev: BluetoothDevice?): Boolean = gate.get()?.isClient(dev?.address) == true

        /**
         * Throws if the stack gives no server, and Session.run records that; the service offers
         * both characteristics as write-only plus notify, each with a CCCD.
         */
        fun open(manager: BluetoothManager) {
            val g = manager.openGattServer(ctx.context, callback) ?: error("openGattServer returned null")
            gatt = g
            val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            ctrl = BluetoothGattCharacteristic(CTRL, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            data = BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            for (ch in listOf<BluetoothGattCharacteristic>(ctrl, data)) {
                ch.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                service.addCharacteristic(ch)
            }
            g.addService(service)
            // Returns after at most 5 s whether or not onServiceAdded came; the service is used
            // either way.
            added.await(5, TimeUnit.SECONDS)
        }

        /**
         * Stale permits are drained so that only this notification's callback counts. It returns
         * true only if the stack accepted the notification and onNotificationSent arrived within 1
         * s; on API 33+ acceptance is a SUCCESS status, on older phones the boolean return.
         */
        private fun notify(dev: BluetoothDevice, ch: BluetoothGattCharacteristic, value: ByteArray): Boolean {
            val g = gatt ?: return false
            sent.drainPermits()
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.notifyCharacteristicChanged(dev, ch, false, value) == BluetoothStatusCodes.SUCCESS
            } else {
                ch.setValue(value)
                @Suppress("DEPRECATION") g.notifyCharacteristicChanged(dev, ch, false)
            }
            return ok && sent.tryAcquire(1, TimeUnit.SECONDS)
        }

        /**
         * Runs on the worker thread, one message at a time; unknown ops are ignored.
         */
        private fun handle(dev: BluetoothDevice, msg: BleCtrl.Msg) {
            when (msg.op) {
                1 -> { // ping
                    pings++
                    notify(dev, ctrl, BleCtrl.encode(2, msg.seq, msg.a)) // reflected, not recomputed
                }
                3 -> { // statistics request
                    val snap = up.snapshot()
                    // The reply carries the received packet count as seq and the byte count as a,
                    // which is how upload() reads them, followed by the highest sequence number
                    // seen plus one.
                    notify(dev, ctrl, BleCtrl.encode(4, snap.packets.toInt(), snap.bytes, snap.maxSeq + 1))
                }
                5 -> { // start a download stream
                    // The requested duration is clamped to 1..30 s; the client asks for 20 s.
                    val durationMs = msg.a.coerceIn(1_000L, 30_000L)
                    // ATT spends 3 bytes of the MTU on its header; with MTU 247 the payload is 244
                    // bytes, with MTU 23 it is 20, and it is capped at 512.
                    val payload = (mtu() - 3).coerceIn(20, 512)
                    val packet = ByteArray(payload).also { SecureRandom().nextBytes(it) }
                    val deadline = System.currentTimeMillis() + durationMs
                    var sentPackets = 0
                    var sentBytes = 0L
                    while (System.currentTimeMillis() < deadline && connected) {
                        TestPacket.putInt(packet, 0, sentPackets)
                        // A failed notify retries the same sequence number after 5 ms, so the
                        // numbers the client sees stay contiguous.
                        if (notify(dev, data, packet)) { sentPackets++; sentBytes += payload } else Thread.sleep(5)
                    }
                    streamed += sentPackets
                    // End of stream: seq carries the packets sent and a carries the bytes, which
                    // download() uses to work out loss.
                    notify(dev, ctrl, BleCtrl.encode(6, sentPackets, sentBytes))
                }
                // The client sends this before each upload so the statistics cover only that run.
                8 -> up.reset() // reset the counters
                7 -> bye = true // goodbye
            }
        }

        fun close() {
            // shutdownNow interrupts a running handler; each release step is wrapped so one
            // failure does not stop the next.
            worker.shutdownNow()
            runCatching { gatt?.clearServices() }
            runCatching { gatt?.close() }
            gatt = null
        }
    }

    /** The GATT-client side: connects to the other phone and measures. */
    private class Client(val ctx: Ctx, val adapter: BluetoothAdapter, val device: BluetoothDevice) {
        private var gatt: BluetoothGatt? = null
        private lateinit var ctrl: BluetoothGattCharacteristic
        private lateinit var data: BluetoothGattCharacteristic

        /**
         * Callback events tagged by kind ("conn", "mtu", "phy", "services", "desc", "cwrite");
         * await consumes them in order.
         */
        private val events = LinkedBlockingQueue<Pair<String, IntArray>>()
        private val ctrlIn = LinkedBlockingQueue<BleCtrl.Msg>()
        private val written = Semaphore(0)
        /**
         * Counts download notifications; download() resets it before each run.
         */
        private val down = StreamCounter()

        /**
         * Stays 23 unless the MTU request succeeds; upload() sizes its packets from it.
         */
        private var mtu = 23

        private val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) = events.put("conn" to intArrayOf(newState, status))
            override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) = events.put("mtu" to intArrayOf(mtu, status))
            override fun onPhyUpdate(g: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) = events.put("phy" to intArrayOf(txPhy, rxPhy, status))
            override fun onPhyRead(g: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) = events.put("phy" to intArrayOf(txPhy, rxPhy, status))
            override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) = events.put("services" to intArrayOf(status))
            override fun onDescriptorWrite(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) = events.put("desc" to intArrayOf(status))
            override fun onCharacteristicWrite(g: BluetoothGatt?, ch: BluetoothGattCharacteristic?, status: Int) {
                // Completions of DATA writes go to the semaphore instead of the events queue, so
                // thousands of upload writes never crowd the events that await looks for.
                if (ch?.uuid == DATA) written.release() else events.put("cwrite" to intArrayOf(status))
            }
            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) = incoming(ch.uuid, value)
            // Older Android versions call this overload and the value is read from the
            // characteristic; newer ones pass it directly to the overload above.
            @Deprecated("Android 12 and older")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(g: BluetoothGatt?, ch: BluetoothGattCharacteristic?) {
                if (ch != null) incoming(ch.uuid, ch.value)
            }
        }

        /**
         * Control notifications are decoded and queued for reply(); data notifications only add to
         * the download counter.
         */
        private fun incoming(uuid: UUID, value: ByteArray?) {
            if (uuid == CTRL) BleCtrl.decode(value)?.let { ctrlIn.put(it) }
            else if (uuid == DATA) BleCtrl.dataSeq(value)?.let { down.add(it.toInt(), value!!.size) }
        }

        /**
         * Events of other kinds are discarded while waiting, so a late event is lost rather than
         * kept for a later wait. A disconnect seen while waiting for anything else throws, ending
         * the session through run's catch block.
         */
        private fun await(kind: String, ms: Long): IntArray? {
            val deadline = System.currentTimeMillis() + ms
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                val ev = events.poll(left, TimeUnit.MILLISECONDS) ?: return null
                if (ev.first == kind) return ev.second
                if (ev.first == "conn" && ev.second[0] == BluetoothProfile.STATE_DISCONNECTED) error("disconnected (status ${ev.second[1]})")
            }
        }

        /**
         * Returns false when there is no link or the stack refuses the write, for example while a
         * previous operation is still pending.
         */
        private fun write(ch: BluetoothGattCharacteristic, value: ByteArray, type: Int): Boolean = gatt?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.writeCharacteristic(ch, value, type) == BluetoothStatusCodes.SUCCESS
            else { @Suppress("DEPRECATION") run { ch.writeType = type; ch.value = value; it.writeCharacteristic(ch) } }
        } ?: false

        /**
         * A refused write is retried up to 20 times, 50 ms apart (about 1 s). Once one write is
         * accepted there is no retry: the result is whether its write callback reports
         * GATT_SUCCESS within 5 s.
         */
        private fun control(msg: ByteArray): Boolean {
            repeat(20) {
                if (write(ctrl, msg, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
                    val status = await("cwrite", 5_000)
                    return status != null && status[0] == BluetoothGatt.GATT_SUCCESS
                }
                Thread.sleep(50)
            }
            return false
        }

        /**
         * Control messages with other ops are discarded while waiting; a late pong that arrives
         * during a statistics wait is dropped, for example.
         */
        private fun reply(op: Int, ms: Long): BleCtrl.Msg? {
            val deadline = System.currentTimeMillis() + ms
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                val m = ctrlIn.poll(left, TimeUnit.MILLISECONDS) ?: return null
                if (m.op == op) return m
            }
        }

        /**
         * Both the local subscription and the remote CCCD write are needed before the peer's
         * notifications reach the callback; success requires the descriptor write callback to
         * report GATT_SUCCESS within 5 s.
         */
        private fun enableNotify(ch: BluetoothGattCharacteristic): Boolean {
            val g = gatt!!
            if (!g.setCharacteristicNotification(ch, true)) return false
            val cccd = ch.getDescriptor(CCCD) ?: return false
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION") run { cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(cccd) }
            }
            return started && await("desc", 5_000)?.get(0) == BluetoothGatt.GATT_SUCCESS
        }

        /**
         * Any exception or error from session() is recorded as one failure instead of ending the
         * whole section.
         */
        fun run() {
            try {
                session()
            } catch (e: Throwable) {
                ctx.record("ble.session", fail("stopped early", e))
            } finally {
                // The session must never hold the link past this point.
                gatt?.let { g ->
                    runCatching { g.disconnect() }
                    // Any connection event within 5 s counts as the disconnect; close follows
                    // either way, so the handle is always released.
                    val disconnected = runCatching { await("conn", 5_000) }.getOrNull() != null
                    if ("ble.disconnect" !in recorded) rec("ble.disconnect", if (disconnected) pass("disconnected cleanly") else fail("no disconnect callback within 5 s"))
                    runCatching { g.close() }
                }
                // Probes the session never reached are recorded as skipped, so each name in
                // CLIENT_PROBES appears exactly once.
                for (n in CLIENT_PROBES) if (n !in recorded) ctx.record(n, skipped("not reached (an earlier step failed)"))
            }
        }

        /** Record and remember the name; the finally block skips what is recorded. */
        private fun rec(name: String, o: Outcome) {
            recorded.add(name)
            ctx.record(name, o)
        }

        /**
         * Used only by the thread that runs run(), so a plain set is enough.
         */
        private val recorded = HashSet<String>()

        /**
         * The steps run in a fixed order: connect, MTU, priority, services, notifications, hello,
         * 2M PHY, pings, upload, download, Coded, goodbye. A missing precondition throws, and
         * later probes fall to run's finally block.
         */
        private fun session() {
            val tConnect = System.currentTimeMillis()
            var connected = false
            // Each attempt waits at most 30 s for the connection callback.
            repeat(3) { attempt ->
                if (connected) return@repeat
                // autoConnect false asks for a direct connection; each attempt gets a fresh
                // handle, so three failures take up to about 3 × (30 + 2) s.
                gatt = device.connectGatt(ctx.context, false, callback, BluetoothDevice.TRANSPORT_LE)
                val state = runCatching { await("conn", 30_000) }.getOrNull()
                if (state != null && state[0] == BluetoothProfile.STATE_CONNECTED) {
                    connected = true
                } else {
                    ctx.log("GATT connect attempt ${attempt + 1} failed (${state?.let { "state ${it[0]} status ${it[1]}" } ?: "timeout"})")
                    // A failed handle is closed before the next attempt so that handles do not
                    // pile up.
                    runCatching { gatt?.close() }
                    gatt = null
                    ctx.sleep(2_000)
                }
            }
            if (!connected) {
                rec("ble.gatt_connect", fail("could not connect in 3 attempts"))
                return
            }
            val g = gatt!!
            rec("ble.gatt_connect", pass("connected in ${ReportFormat.seconds(System.currentTimeMillis() - tConnect)}"))

            rec(
                "ble.mtu",
                if (g.requestMtu(517)) {
                    val s = await("mtu", 10_000)
                    if (s != null && s[1] == BluetoothGatt.GATT_SUCCESS) {
                        mtu = s[0]; pass("requested 517, negotiated ${s[0]}")
                    } else {
                        // The negotiation failed: say so and keep the default MTU.
                        fail("MTU request answered ${s?.let { "status ${it[1]}" } ?: "nothing within 10 s"}; staying at 23")
                    }
                } else fail("requestMtu returned false"),
            )

            // The call returns no status, so the section records acceptance by the stack.
            rec(
                "ble.connection_priority",
                if (g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                    pass("HIGH accepted by the stack")
                } else {
                    fail("requestConnectionPriority(HIGH) returned false")
                },
            )

            // Service discovery must succeed before the characteristics can be looked up; a false
            // return ends the session.
            if (!g.discoverServices()) error("discoverServices returned false")
            val services = await("services", 15_000)
            val service = g.getService(SERVICE)
            if (services == null || services[0] != BluetoothGatt.GATT_SUCCESS || service == null) {
                // The precondition failed: the section ends here and says why.
                error("the kit's GATT service was not found on the other phone")
            }
            ctrl = service.getCharacteristic(CTRL) ?: error("no control characteristic")
            data = service.getCharacteristic(DATA) ?: error("no data characteristic")
            if (!enableNotify(ctrl)) error("could not enable notifications")
            if (!enableNotify(data)) error("could not enable notifications")

            // The hello authenticates this link with our session test id; the
            // other side serves nothing until it arrives.
            if (!control(BleCtrl.hello(ctx.testId))) error("the other phone's GATT server did not accept our hello")

            if (adapter.isLe2MPhySupported) {
                // Asks for 2M both ways; the coding option only matters for Coded. Only the
                // transmit side in s[0] decides the pass.
                g.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                val s = await("phy", 5_000)
                rec(
                    "ble.phy_2m",
                    when {
                        s == null -> fail("no PHY update within 5 s (the other phone may not support 2M)")
                        s[0] == BluetoothDevice.PHY_LE_2M -> pass("tx ${phy(s[0])} rx ${phy(s[1])}")
                        else -> fail("stayed on tx ${phy(s[0])} rx ${phy(s[1])} (status ${s[2]})")
                    },
                )
            } else {
                rec("ble.phy_2m", unsupported("this phone has no LE 2M PHY"))
            }

            // Round trip through the application layer: a ping written on CTRL, the
            // peer echoes it back as a pong notification.
            val rtts = ArrayList<Double>()
            // Fifty sequential pings, each carrying its index as seq and the send time; a pong
            // counts only if its seq matches, and the measured time includes the write
            // acknowledgement. With 47 answers the report shows 3/50 lost.
            repeat(50) { i ->
                val t = System.nanoTime()
                if (control(BleCtrl.encode(1, i, t))) {
                    val pong = reply(2, 2_000)
                    if (pong != null && pong.seq == i) rtts.add(Stats.ms(System.nanoTime() - t))
                }
            }
            rec(
                "ble.rtt",
                if (rtts.isNotEmpty()) pass("write+notify round trip ${Stats.latency(rtts)}, ${50 - rtts.size}/50 lost")
                else fail("no answers to 50 pings"),
            )

            // Upload runs before download, and both use whatever PHY the 2M step left in place.
            rec("ble.throughput_up", upload(THROUGHPUT_MS))
            rec("ble.throughput_down", download())

            if (adapter.isLeCodedPhySupported) {
                // S8 coding is requested only after the other measurements, so the Coded switch
                // cannot affect them.
                g.setPreferredPhy(BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S8)
                val s = await("phy", 8_000)
                rec(
                    "ble.coded_throughput",
                    when {
                        s == null -> unsupported("no PHY update to Coded within 8 s (the other phone probably lacks LE Coded)")
                        s[0] != BluetoothDevice.PHY_LE_CODED -> unsupported("the link stayed on ${phy(s[0])} (the other phone probably lacks LE Coded)")
                        else -> {
                            val o = upload(CODED_MS)
                            // Reuses the upload measurement and only prefixes its detail so the
                            // report shows the coding.
                            Outcome(o.status, "Coded S8: ${o.detail}", o.error)
                        }
                    },
                )
            } else {
                rec("ble.coded_throughput", unsupported("this phone has no LE Coded PHY"))
            }

            // Say goodbye before disconnecting so the server phone stops serving.
            control(BleCtrl.encode(7))
            // The short pause gives the goodbye write time to leave before run's finally block
            // disconnects.
            ctx.sleep(500)
        }

        /** App-layer upload: the peer reports what it received. */
        private fun upload(ms: Long): Outcome {
            // The server's counters are reset first so the statistics cover only this upload.
            if (!control(BleCtrl.encode(8))) return fail("could not reset the server's counters")
            // No-response writes must stay below the peer's MTU (ATT_MTU - 3).
            val payload = (mtu - 3).coerceIn(20, 512)
            val packet = ByteArray(payload).also { SecureRandom().nextBytes(it) }
            var sent = 0
            var busyCount = 0
            val t0 = System.nanoTime()
            val deadline = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < deadline) {
                // The first 4 bytes carry the send count as the sequence number; the rest is
                // random filler written once.
                TestPacket.putInt(packet, 0, sent)
                written.drainPermits()
                if (write(data, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)) {
                    // Waiting up to 1 s for this write's callback keeps at most one write in
                    // flight; a refused write is counted as busy and retried after 2 ms.
                    sent++
                    written.tryAcquire(1, TimeUnit.SECONDS)
                } else {
                    busyCount++
                    Thread.sleep(2)
                }
            }
            // Elapsed time covers only the sending loop, not the tail pause or the statistics
            // request.
            val elapsed = System.nanoTime() - t0
            Thread.sleep(500) // let the tail flush
            if (!control(BleCtrl.encode(3))) return fail("sent $sent packets but could not ask for statistics")
            val stats = reply(4, 5_000) ?: return fail("sent $sent packets; no statistics from the other phone")
            // The count is read as unsigned 32-bit so it cannot turn negative.
            val received = stats.seq.toLong() and 0xffffffffL
            // Uses the bytes the server received, not the bytes sent; 2,440,000 bytes in 20 s
            // gives 122,000 bytes/s, shown as 976 kbit/s.
            val bytesPerS = stats.a.toDouble() / (elapsed / 1e9)
            val detail = "${Stats.num(bytesPerS)} bytes/s (${Stats.num(bytesPerS * 8 / 1000)} kbit/s), " +
                "$received/$sent packets of $payload bytes delivered (loss ${Stats.percent(sent - received, sent.toLong())}), " +
                "stack busy $busyCount times"
            return if (received > 0) pass(detail) else fail(detail)
        }

        /** App-layer download: the peer streams, we count. */
        private fun download(): Outcome {
            down.reset()
            val t0 = System.nanoTime()
            if (!control(BleCtrl.encode(5, 0, THROUGHPUT_MS))) {
                return fail("could not start the download")
            }
            val end = reply(6, THROUGHPUT_MS * 2) ?: return fail("no end-of-stream from the other phone; received ${down.snapshot().packets} packets")
            // The pause lets trailing notifications arrive; elapsed runs from before the start
            // request, so it includes setup and this pause.
            Thread.sleep(500)
            val elapsed = System.nanoTime() - t0
            val snap = down.snapshot()
            // The sent count comes from the end-of-stream message, read as unsigned, and loss is
            // the difference from what arrived.
            val sent = end.seq.toLong() and 0xffffffffL
            val bytesPerS = snap.bytes.toDouble() / (elapsed / 1e9)
            val detail = "${Stats.num(bytesPerS)} bytes/s (${Stats.num(bytesPerS * 8 / 1000)} kbit/s), " +
                "${snap.packets}/$sent notifications received (loss ${Stats.percent(sent - snap.packets, sent)})"
            return if (snap.packets > 0) pass(detail) else fail(detail)
        }
    }

    /**
     * 0 becomes "?" because the server's PHY fields start at 0 until an update arrives.
     */
    fun phy(code: Int): String = when (code) {
        BluetoothDevice.PHY_LE_1M -> "1M"
        BluetoothDevice.PHY_LE_2M -> "2M"
        BluetoothDevice.PHY_LE_CODED -> "Coded"
        0 -> "?"
        else -> "phy$code"
    }
}
