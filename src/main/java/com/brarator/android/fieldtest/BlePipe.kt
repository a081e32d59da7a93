/*
 * Opens an encrypted, message-oriented link between two phones over one GATT service. The server
 * role hosts the service and advertises its test id; the client role scans for that id, connects,
 * enables notifications and sends its hello as its first write. Values arriving in either role go
 * through onValue, which rejoins fragments, runs the 'H' key exchange once and then opens 'E'
 * frames into per-type queues that receive reads. Outgoing frames pass through sendRaw under one
 * lock and are split to the current maxValue, and each fragment waits for its platform ack on a
 * semaphore released from the GATT callbacks. send only works after open has completed the
 * exchange, and close tears down whichever role was opened.
 */
package com.brarator.android.fieldtest

import android.annotation.SuppressLint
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
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.Build
import android.os.ParcelUuid

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * A BLE pipe between the two test phones: an encrypted [PipeCrypto]
 * channel carrying [PipeMsg] messages over GATT.
 *
 * One custom service, one client-initiated channel:
 *  - RX: WRITE — the client→server stream.
 *  - TX: NOTIFY — the server→client stream (with a CCCD).
 *
 * The key exchange runs through the same channel: the client writes
 * its public key ('H'), the server derives the keys with the roles
 * decided by [Roles] and answers with its own. After that every frame
 * is sealed ('E').
 *
 * Frames larger than the negotiated value size are split into numbered
 * fragments ([PipeFrames]) when sent and rejoined on receipt.
 * **All sends block until the platform acknowledges them** (the
 * write/notification callback).
 *
 * Stay open, close explicitly.
 */
class BlePipe private constructor(
    private val ctx: Ctx,
    private val adapter: BluetoothAdapter,
    private val peerId: String,
    val client: Boolean,
) : Closeable {

    /** Received messages, one queue per type. */
    private val inbox = ConcurrentHashMap<Char, LinkedBlockingQueue<PipeMsg.Msg>>()
    /**
     * Queues are created lazily by whichever side asks first, receive or onValue, and each holds
     * at most 256 messages; when a queue is full, offer rejects the newest message and it is
     * counted as dropped.
     */
    private fun queue(t: Char) = inbox.getOrPut(t) { LinkedBlockingQueue(256) }

    /**
     * One key pair per pipe; both roles send its public half in their hello frame.
     */
    private val keyPair = PipeCrypto.newKeyPair()
    /**
     * The client counts it down as soon as its keys exist; the server counts it down only after
     * its answering hello has been sent. openServer and openClient both wait on it.
     */
    private val handshake = CountDownLatch(1)
    /**
     * Both channels are set together in onValue; until then send returns false and sealed frames
     * are dropped.
     */
    @Volatile private var sendChannel: PipeCrypto.Channel? = null
    @Volatile private var recvChannel: PipeCrypto.Channel? = null
    /**
     * Keeps partial fragments between onValue calls, which come from GATT callback threads.
     */
    private val reassembler = PipeFrames.Reassembler()

    /**
     * Set by close and by the disconnect callbacks; sendRaw refuses to send once it is set, but
     * messages already queued can still be received.
     */
    @Volatile var closed = false; private set
    /** Frames that failed auth, did not parse or did not fit their queue. */
    @Volatile var dropped = 0; private set

    // --- server role ---
    private var server: BluetoothGattServer? = null
    /**
     * stopAdvert reads it and nulls it before stopping, so the call in close after openServer's
     * finally finds nothing left to stop.
     */
    @Volatile private var advertising: AdvertiseCallback? = null
    /**
     * The single peer, recorded on its first write to RX; serverNotify cannot send before it is
     * known.
     */
    @Volatile private var device: BluetoothDevice? = null
    private var tx: BluetoothGattCharacteristic? = null

    // --- client role ---
    private var gatt: BluetoothGatt? = null
    private var rx: BluetoothGattCharacteristic? = null

    // Pacing: released by the write and notification acks.
    @Volatile private var maxValue = 20 // ATT value limit; set by MTU events
    /**
     * Each send drains its semaphore before issuing the operation, so a stale permit left by an
     * earlier ack cannot satisfy the wait for the new one.
     */
    private val notified = Semaphore(0)
    private val written = Semaphore(0)
    // Sequence numbers, one per fragmented value.
    private var msgId = 0

    /**
     * Returns without doing anything while the reassembler still lacks fragments, and returns a
     * complete frame once one exists.
     */
    private fun onValue(value: ByteArray) {
        val frame = reassembler.add(value) ?: return
        if (frame.isEmpty()) return
        // The first byte selects the frame kind; any byte other than 'E' or 'H' counts as dropped.
        when (frame[0]) {
            'E'.code.toByte() -> {
                // A sealed frame that arrives before the key exchange is dropped, not held back.
                val ch = recvChannel ?: run { dropped++; return }
                // open runs under the channel's own monitor, as seal does in send, so two callback
                // threads never use one channel at once; a null result means the frame did not
                // authenticate.
                val plain = synchronized(ch) { ch.open(frame.copyOfRange(1, frame.size)) } ?: run { dropped++; return }
                val msg = PipeMsg.decode(plain) ?: run { dropped++; return }
                if (!queue(msg.type).offer(msg)) dropped++
            }
            'H'.code.toByte() -> {
                // A second hello is ignored: the keys are fixed once derived.
                if (sendChannel != null) return
                // A public key that does not parse is counted as dropped and leaves the pipe
                // waiting for another hello.
                val theirs = PipeCrypto.parsePublic(frame.copyOfRange(1, frame.size)) ?: run { dropped++; return }
                // Derivation errors become a drop while sendChannel stays null, so a later hello
                // can still complete the exchange.
                val keys = runCatching {
                    // The client's id first, then the server's.
                    PipeCrypto.derive(
                        keyPair, theirs,
                        iAmClient = client,
                        clientId = if (client) Kit.testId else peerId,
                        serverId = if (client) peerId else Kit.testId,
                    )
                }.getOrNull() ?: run {
                    dropped++ // a broken key does not seal the channel
                    return
                }
                // The receive channel is set before the send channel, so once send can see a
                // channel, incoming sealed frames can already be opened.
                recvChannel = PipeCrypto.Channel(keys.receive)
                sendChannel = PipeCrypto.Channel(keys.send)
                // The client sent its hello before this answer arrived, so receiving the server's
                // key completes the exchange on this side.
                if (client) { handshake.countDown(); return }
                // Answer the hello on its own thread: sendRaw blocks on
                // notification acks, which arrive through the server callback.
                // The channel is already ours — frames arriving in between go into the queue.
                Thread({
                    // The server's answer goes through the same sendRaw path as messages, split
                    // and paced like any frame.
                    if (sendRaw(byteArrayOf('H'.code.toByte()) + keyPair.public.encoded)) handshake.countDown()
                }, "fieldtest-pipe-hello").apply { isDaemon = true }.start()
            }
            else -> dropped++
        }
    }

    /**
     * Sends one message; `false` when the channel does not exist or
     * the platform reported an error. Blocks until the send has been
     * acknowledged by the OS.
     */
    fun send(type: Char, body: ByteArray): Boolean {
        // Returns false before the key exchange has finished.
        val ch = sendChannel ?: return false
        // Type and body are encoded and then sealed under the channel lock; the 'E' prefix routes
        // the frame in the peer's onValue.
        val sealed = synchronized(ch) { ch.seal(PipeMsg.encode(type, body)) }
        return sendRaw(byteArrayOf('E'.code.toByte()) + sealed)
    }

    /**
     * Characters outside US-ASCII are replaced by the charset encoder rather than raising an
     * error.
     */
    fun send(type: Char, text: String) = send(type, text.toByteArray(Charsets.US_ASCII))

    /** The next message of this type, or null after [timeoutMs]. */
    fun receive(type: Char, timeoutMs: Long): PipeMsg.Msg? = try {
        // Returns null on timeout, and an interrupt is reported the same way; a timeout of 0
        // returns at once.
        queue(type).poll(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
        null
    }

    /**
     * The lock covers a whole frame, so fragments of two frames are never interleaved and each
     * frame keeps one id.
     */
    private fun sendRaw(frame: ByteArray): Boolean = synchronized(sendLock) {
        if (closed) return false
        // Fragments are at most maxValue bytes, for example 244 after an MTU of 247; any error
        // from split makes the send fail.
        val frames = runCatching { PipeFrames.split(msgId++ and 0xff, frame, maxValue) }.getOrNull() ?: return false
        for (f in frames) {
            // The client sends by writing RX and the server by notifying TX.
            val sent = if (client) clientWrite(f) else serverNotify(f)
            // Sending stops at the first fragment that fails, and the remaining fragments of the
            // frame are not sent.
            if (!sent) return false
        }
        true
    }

    private val sendLock = Any()

    // --- client role: WRITE every fragment, block on its ack ---

    private fun clientWrite(value: ByteArray): Boolean {
        // Both are null until openClient has connected and found RX.
        val g = gatt ?: return false
        val c = rx ?: return false
        // If the stack refuses the write, for example because another operation is still pending,
        // it is retried up to 40 times 50 ms apart, about 2 s in all.
        repeat(40) {
            written.drainPermits()
            // From API 33 the call returns a status code; older versions take the value from the
            // characteristic and return a boolean.
            val ok = if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION") run {
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    c.value = value
                    g.writeCharacteristic(c)
                }
            }
            // Once the write is accepted, the result is whether onCharacteristicWrite released a
            // permit within 3 s; there is no retry after that timeout.
            if (ok) return written.tryAcquire(3, TimeUnit.SECONDS)
            Thread.sleep(50) // stack still busy — offered again briefly
        }
        return false
    }

    // --- server role: NOTIFY every fragment, block on the ack ---

    private fun serverNotify(value: ByteArray): Boolean {
        val g = server ?: return false
        // The device is known only after the client's first write, which is why the client's hello
        // must come before any notification.
        val d = device ?: return false
        val c = tx ?: return false
        repeat(40) {
            notified.drainPermits()
            // From API 33 the value is passed directly; older versions read it from the
            // characteristic.
            val ok = if (Build.VERSION.SDK_INT >= 33) {
                g.notifyCharacteristicChanged(d, c, false, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION") run {
                    c.value = value
                    g.notifyCharacteristicChanged(d, c, false)
                }
            }
            // Waits up to 3 s for onNotificationSent, released only when the notification
            // succeeded.
            if (ok) return notified.tryAcquire(3, TimeUnit.SECONDS)
            Thread.sleep(50) // stack still busy — offered again briefly
        }
        return false
    }

    // --- server role ---------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun openServer(timeoutMs: Long): String? {
        val manager = ctx.context.getSystemService(BluetoothManager::class.java)
            ?: return "no BluetoothManager"
        // Counted down by onServiceAdded; addService completes asynchronously.
        val serviceAdded = CountDownLatch(1)
        val g = manager.openGattServer(ctx.context, object : BluetoothGattServerCallback() {
            override fun onServiceAdded(status: Int, service: BluetoothGattService?) =
                serviceAdded.countDown()

            override fun onConnectionStateChange(dev: BluetoothDevice?, status: Int, newState: Int) {
                // The pipe has one peer: when it disconnects, the pipe is
                // closed and the reason logged.
                if (newState == BluetoothProfile.STATE_DISCONNECTED &&
                    dev?.address == device?.address && device != null
                ) {
                    ctx.log("Bluetooth pipe: the other phone disconnected")
                    closed = true
                }
            }

            override fun onMtuChanged(dev: BluetoothDevice?, mtu: Int) {
                // Before a peer is known, an MTU change from any device is applied.
                if (dev?.address == device?.address || device == null) {
                    maxValue = (mtu - 3).coerceIn(20, 512)
                }
            }

            override fun onNotificationSent(dev: BluetoothDevice?, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) notified.release()
            }

            override fun onDescriptorWriteRequest(
                dev: BluetoothDevice?, requestId: Int, descriptor: BluetoothGattDescriptor?,
                preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
            ) {
                // Descriptor writes such as the CCCD are acknowledged but not stored;
                // notifications go to device whatever was written.
                if (responseNeeded) server?.sendResponse(dev, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }

            override fun onCharacteristicWriteRequest(
                dev: BluetoothDevice?, requestId: Int, characteristic: BluetoothGattCharacteristic?,
                preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
            ) {
                // The response is sent before filtering, so writes that are ignored below are
                // still acknowledged to their sender.
                if (responseNeeded) {
                    server?.sendResponse(dev, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                }
                // Only whole values written to RX, and only from the
                // first device that wrote.
                if (dev == null || preparedWrite || offset != 0 ||
                    characteristic?.uuid != RX
                ) return
                // The first device to write a whole value to RX becomes the pipe's peer, and
                // writes from any other address count as dropped.
                val known = device
                if (known == null) device = dev
                else if (known.address != dev.address) { dropped++; return }
                onValue(value)
            }
        }) ?: return "openGattServer returned null"
        server = g

        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rxC = BluetoothGattCharacteristic(
            RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // TX is notify-only, with the CCCD the client writes to subscribe.
        val txC = BluetoothGattCharacteristic(
            TX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    BleProbe.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                )
            )
        }
        service.addCharacteristic(rxC)
        service.addCharacteristic(txC)
        // Kept for serverNotify to send notifications on.
        tx = txC
        g.addService(service)
        // Waits up to 5 s for onServiceAdded before advertising.
        serviceAdded.await(5, TimeUnit.SECONDS)

        // Connectable advert with the pipe's service; the client scans for
        // it and connects to the address of its result.
        try {
        // The advert carries the service UUID and the scan response carries this phone's id as 4
        // bytes of service data, which openClient checks.
        val (cb, advErr) = BleRadio.startAdvert(
            adapter, ADVERT_TAG,
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE)).setIncludeDeviceName(false).build(),
            // Our id in the service data, so the client can tell this
            // phone's pipe from others.
            AdvertiseData.Builder()
                .addServiceData(ParcelUuid(SERVICE), Roles.idBytes(Kit.testId))
                .setIncludeDeviceName(false)
                .build(),
        )
        if (cb == null) return "could not advertise the pipe ($advErr)"
        advertising = cb

        // This one wait covers the client's scan, connection, hello and the server's answer.
        if (!handshake.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            return "the other phone did not connect within ${timeoutMs / 1000} s"
        }
        return null
        } finally {
            // The advert is only needed until the key exchange, on failure as well.
            stopAdvert()
        }
    }

    /**
     * Safe to call more than once: only the first call finds a callback to stop.
     */
    private fun stopAdvert() {
        val a = advertising
        advertising = null
        if (a != null) BleRadio.stopAdvert(adapter, ADVERT_TAG, a)
    }

    // --- client role ---------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun openClient(timeoutMs: Long): String? {
        // One deadline for the scan and the key exchange.
        val deadline = System.currentTimeMillis() + timeoutMs
        // Find the server by the id in its advert's service data.
        val found = AtomicReference<BluetoothDevice?>(null)
        // The scan callback may run on another thread, so the match is published through an
        // AtomicReference.
        val scanErr = BleRadio.subscribe(ctx.context, SCAN_KEY) { r ->
            // Only confirmed ids: matching the service UUID alone would
            // also catch other phones' pipe adverts.
            val svc = r.scanRecord?.getServiceData(ParcelUuid(SERVICE))
            // The size check comes before Roles.idOf, so only 4-byte service data is ever decoded.
            if (svc != null && svc.size == 4 && Roles.idOf(svc) == peerId) {
                // compareAndSet keeps the first matching device even if later results arrive.
                found.compareAndSet(null, r.device)
            }
        }
        if (scanErr != null) {
            BleRadio.unsubscribe(SCAN_KEY)
            return "could not scan: $scanErr"
        }
        try {
            // Polls every 250 ms until a match or the shared deadline; the scan is always
            // unsubscribed afterwards.
            while (found.get() == null && System.currentTimeMillis() < deadline) {
                if (!ctx.sleep(250)) return "interrupted" // promptly on cancellation
            }
        } finally {
            BleRadio.unsubscribe(SCAN_KEY)
        }
        val device = found.get()
            ?: return "the other phone's pipe advert was not seen within ${timeoutMs / 1000} s"

        // Setup callbacks are turned into events that awaitEvent consumes in order, while acks and
        // incoming values are handled directly.
        val connectivity = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) {
                events.put("conn" to newState)
                // A drop after the key exchange closes the pipe and is logged.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && sendChannel != null) {
                    closed = true
                    ctx.log("Bluetooth pipe: disconnected")
                }
            }
            override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) =
                events.put("mtu" to mtu)
            override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) =
                events.put("services" to status)
            override fun onDescriptorWrite(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) =
                events.put("desc" to status)
            override fun onCharacteristicWrite(g: BluetoothGatt?, ch: BluetoothGattCharacteristic?, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) written.release()
            }

            @Deprecated("Android 12 and older")
            override fun onCharacteristicChanged(g: BluetoothGatt?, ch: BluetoothGattCharacteristic?) {
                // Used by platforms below API 33, where the value is read from the characteristic.
                @Suppress("DEPRECATION") if (ch?.uuid == TX) onValue(ch.value)
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                ch: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                // Only values from TX are passed to onValue.
                if (ch.uuid == TX) onValue(value)
            }
        }

        // A few fresh connect attempts before giving up.
        var connected = false
        // At most 3 attempts, each waiting up to 20 s for STATE_CONNECTED, with a 1.5 s pause and
        // a fresh BluetoothGatt after each failure.
        for (attempt in 1..3) {
            // Events left over from a previous attempt are cleared so they cannot answer this
            // attempt's wait.
            events.clear()
            gatt = device.connectGatt(
                ctx.context, false, connectivity, BluetoothDevice.TRANSPORT_LE,
            )
            if (awaitEvent("conn", 20_000) == BluetoothProfile.STATE_CONNECTED) {
                connected = true
                break
            }
            runCatching { gatt?.close() }
            gatt = null
            ctx.sleep(1_500)
        }
        if (!connected) return "could not connect to the other phone's pipe"

        val g = gatt!!
        // If the request is refused or no event comes within 5 s, maxValue stays at 20.
        if (g.requestMtu(247)) awaitEvent("mtu", 5_000)?.let { maxValue = (it - 3).coerceIn(20, 512) }
        // Ask for a short connection interval for throughput, if the radio allows it.
        runCatching { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
        if (!g.discoverServices()) return "service discovery failed"
        // Discovery must report GATT_SUCCESS within 15 s.
        if (awaitEvent("services", 15_000) != BluetoothGatt.GATT_SUCCESS) return "service discovery failed"
        val svc = g.getService(SERVICE) ?: return "the other phone has no pipe service"
        val rxC = svc.getCharacteristic(RX) ?: return "no pipe RX characteristic"
        // RX is stored before TX is looked up, but sending is not possible until the key exchange
        // is complete.
        rx = rxC
        val txC = svc.getCharacteristic(TX) ?: return "no pipe TX characteristic"
        if (!g.setCharacteristicNotification(txC, true)) return "could not enable notifications"
        val cccd = txC.getDescriptor(BleProbe.CCCD) ?: return "no CCCD"
        // This local shadows the written semaphore and only holds whether the descriptor write was
        // started.
        val written = if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION") run {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(cccd)
            }
        }
        // Notifications count as enabled only when onDescriptorWrite reports success within 5 s.
        if (!written || awaitEvent("desc", 5_000) != BluetoothGatt.GATT_SUCCESS) {
            return "could not enable notifications"
        }
        // Hello as the first write: the raw channel is ready from here
        // on, and the answer is awaited within the budget.
        if (!sendRaw(byteArrayOf('H'.code.toByte()) + keyPair.public.encoded)) {
            return "could not send our key"
        }
        // The wait is at least 10 s even when the scan and connection have used up the deadline.
        val handshakeOk = handshake.await(
            (deadline - System.currentTimeMillis()).coerceAtLeast(10_000),
            TimeUnit.MILLISECONDS,
        )
        if (!handshakeOk) return "no key from the other phone"
        return null
    }

    /**
     * Filled only by the client callbacks; awaitEvent discards events of other kinds while it
     * waits.
     */
    private val events = LinkedBlockingQueue<Pair<String, Int>>()

    /**
     * Returns the value of the first event of the given kind, or null once ms milliseconds have
     * passed.
     */
    private fun awaitEvent(kind: String, ms: Long): Int? {
        val deadline = System.currentTimeMillis() + ms
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val e = events.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (e.first == kind) return e.second
        }
    }

    override fun close() {
        // Set first, so sendRaw rejects new sends while the GATT objects are closed; each teardown
        // step runs in runCatching, so one failure does not skip the rest.
        closed = true
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        stopAdvert()
        runCatching { server?.clearServices() }
        runCatching { server?.close() }
        server = null
    }

    companion object {
        // Server role: advert registration at [BleRadio.startAdvert].
        private const val ADVERT_TAG = "pipe"
        // Client role: scanning for the server's id.
        private const val SCAN_KEY = "pipe"
        /**
         * These UUIDs are shared by both roles, for the service, the client-to-server RX and the
         * server-to-client TX.
         */
        val SERVICE: UUID = UUID.fromString("5c1e7e57-7e1a-4b3a-9f1d-7e1abea70021")
        val RX: UUID = UUID.fromString("5c1e7e57-7e1a-4b3a-9f1d-7e1abea70022")
        val TX: UUID = UUID.fromString("5c1e7e57-7e1a-4b3a-9f1d-7e1abea70023")

        /**
         * Opens the pipe to the other phone of the lock-step.
         *
         * Returns the pipe and "open", or `null` and the reason it
         * could not be opened.
         */
        fun open(ctx: Ctx, timeoutMs: Long = 60_000L): Pair<BlePipe?, String> {
            // Requires the lock-step to be running, as the message says.
            Kit.step ?: return null to
                "no Bluetooth lock-step (only during 'Run all', with Bluetooth on and allowed)"
            val peerId = ctx.peer.id ?: return null to "the other phone's test id is unknown"
            // Client or server is decided from the two test ids.
            val client = Roles.isInitiator(Kit.testId, peerId)
                ?: return null to "both phones have the same test id"

            val adapter = ctx.context.getSystemService(BluetoothManager::class.java)?.adapter
                ?: return null to "no Bluetooth adapter"
            if (!adapter.isEnabled) return null to "Bluetooth is off"

            val pipe = BlePipe(ctx, adapter, peerId, client)
            val t0 = System.currentTimeMillis()
            // Exceptions thrown during either open path become an error text through describe.
            val err = try {
                if (client) pipe.openClient(timeoutMs) else pipe.openServer(timeoutMs)
            } catch (e: Exception) {
                describe(e)
            }
            // On any error the half-open pipe is closed, which stops the advert, the server or the
            // connection.
            if (err != null) {
                pipe.close()
                return null to err
            }
            // The log line names this phone's role.
            ctx.log("Bluetooth pipe open (${if (client) "client" else "server"}, " +
                "${ReportFormat.seconds(System.currentTimeMillis() - t0)}, encrypted)")
            return pipe to "open"
        }
    }
}
