/*
 * Runs a chat transport over Bluetooth LE in both roles at once: it hosts a GATT server with one
 * writable, notifiable characteristic and advertises its service, while scanning for the same
 * service and connecting to peers as a GATT client. Each link is keyed "srv:MAC" when the peer
 * reached our server and "cli:MAC" when we connected to it, and that key ties together reassembly,
 * link reports and the outgoing queue. Outgoing bytes become frames through Wire.fragment, are
 * queued per key, and are sent one at a time; the next frame goes out only after
 * onNotificationSent or onCharacteristicWrite fires for the previous one. Incoming frames go to
 * Reassembler, whose callback hands results to onLogical. Nothing flows until start is called, and
 * stop tears down both roles and clears every map and set.
 */
package com.brarator.chat.dagchat.net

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
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Permission lint is suppressed for the whole class; none of the Bluetooth calls below check or
 * request permissions themselves.
 */
@SuppressLint("MissingPermission")
class BleTransport(
    context: Context,
    getLocalHash: () -> ByteArray?,
    onLogical: (DagTransport, String, ByteArray, ByteArray) -> Unit,
    onLinkConnected: (DagTransport, String) -> Unit,
    status: (String) -> Unit
) : DagTransport(context, getLocalHash, onLogical, onLinkConnected, status) {

    override val name = "Bluetooth LE (hybrid, no pairing)"

    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * A getter, so btManager.adapter is read again on every use; it can be null, and every caller
     * checks for that.
     */
    private val adapter get() = btManager.adapter

    // ---- state ----
    @Volatile private var running = false

    // server side
    private var gattServer: BluetoothGattServer? = null
    /**
     * Shared by every subscriber, so issue locks on it between setting the value and sending the
     * notification.
     */
    private var serverChar: BluetoothGattCharacteristic? = null
    /**
     * Centrals that enabled notifications on our characteristic; only these can receive
     * server-side frames. A successful add is also what triggers the one link report per
     * subscription.
     */
    private val subscribers: MutableSet<BluetoothDevice> = ConcurrentHashMap.newKeySet()

    // advertiser
    private var advertiser: BluetoothLeAdvertiser? = null

    // scanner / central side
    private var scanner: BluetoothLeScanner? = null
    /**
     * Filled as soon as a connection succeeds, before service discovery, so its size also counts
     * links still being set up.
     */
    private val clients = ConcurrentHashMap<String, BluetoothGatt>()          // key cli:MAC
    /**
     * Present only after discovery found the characteristic; until then issue returns false and
     * frames for that key wait and retry.
     */
    private val clientChars = ConcurrentHashMap<String, BluetoothGattCharacteristic>()
    /**
     * Keys with a connectGatt still outstanding; this blocks duplicate connects from repeated scan
     * results and lets onServicesDiscovered report each link once.
     */
    private val connecting: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Client GATT handles whose connection has not completed yet, kept so teardown can close them.
     */
    private val pending = ConcurrentHashMap<String, BluetoothGatt>()

    /**
     * The "from" key passed in is the srv:/cli: link key, so frames from the two directions of one
     * peer are reassembled separately.
     */
    private val reassembler = Reassembler { from, logical, id -> onLogical(this, from, logical, id) }

    // BLE writes can't be concurrent on one connection, so serialise per-peer
    // with a software queue driven by completion callbacks.
    private val queues = ConcurrentHashMap<String, ArrayDeque<ByteArray>>()
    /**
     * A key in this set means one frame is in flight on that link; add returning false is what
     * stops pump from issuing a second write.
     */
    private val busy: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // BLE-safe payload size; MTU negotiation can raise it, we keep it conservative.
    private val blePayload = 180

    /**
     * Bluetooth turning on restarts all three roles only while running is true; turning off tears
     * down state but leaves running set, so the next STATE_ON brings the transport back.
     */
    private val btReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state == BluetoothAdapter.STATE_ON && running) {
                    startServer(); startAdvertising(); startScanning()
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    stopInternal()
                }
            }
        }
    }

    /**
     * running is set before the receiver is registered because the receiver restarts roles only
     * while it is true.
     */
    override fun start() {
        running = true
        ContextCompat.registerReceiver(
            context, btReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val a = adapter
        if (a != null && a.isEnabled) {
            startServer(); startAdvertising(); startScanning()
            status("BLE hybrid up: advertising + scanning.")
        } else {
            status("BLE transport started, waiting for Bluetooth to be enabled.")
        }
    }

    // ---------- GATT server (peripheral role) ----------

    private fun startServer() {
        // If the server cannot be opened, the peripheral role is skipped, but advertising and
        // scanning still start.
        val server = btManager.openGattServer(context, gattServerCallback) ?: return
        gattServer = server
        // Peers send to us by writing this characteristic; we send to them by notifying it.
        val ch = BluetoothGattCharacteristic(
            CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        // The client-config descriptor is how a central enables notifications, which is what puts
        // it into subscribers.
        ch.addDescriptor(
            BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        serverChar = ch
        val svc = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(ch)
        server.addService(svc)
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            if (characteristic.uuid == CHAR_UUID) {
                reassembler.offer("srv:${device.address}", value)
            }
            // A success response is sent even for writes to other characteristics, echoing the
            // request offset.
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            if (descriptor.uuid == CCCD_UUID) {
                // Any nonzero first byte counts as enabling: 01 00 adds the device, 00 00 or an
                // empty value removes it.
                if (value.isNotEmpty() && value[0] != 0.toByte()) {
                    if (subscribers.add(device)) {
                        onLinkConnected(this@BleTransport, "srv:${device.address}")
                    }
                } else {
                    subscribers.remove(device)
                }
            }
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // Disconnecting drops any queued frames and the in-flight mark for this peer's srv
            // key.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                subscribers.remove(device)
                val key = "srv:${device.address}"
                queues.remove(key); busy.remove(key)
            }
        }

        // Releases the next queued frame whatever the status was.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            onWriteComplete("srv:${device.address}")
        }
    }

    // ---------- advertising ----------

    private fun startAdvertising() {
        val adv = adapter?.bluetoothLeAdvertiser ?: return
        advertiser = adv
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)   // keep identity out of the beacon
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        // Stopping first means a repeated start, such as after Bluetooth is re-enabled, replaces
        // the advertisement rather than stacking a second one.
        try { adv.stopAdvertising(advCallback) } catch (_: Exception) {}
        adv.startAdvertising(settings, data, advCallback)
    }

    /**
     * Used only as the handle for starting and stopping; advertising results are not acted on.
     */
    private val advCallback = object : AdvertiseCallback() {}

    // ---------- scanning (central role) ----------

    private fun startScanning() {
        val sc = adapter?.bluetoothLeScanner ?: return
        scanner = sc
        // The service filter limits results to devices advertising this transport's service.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        sc.startScan(filters, settings, scanCallback)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val addr = device.address
            val key = "cli:$addr"
            // Separate keys mean a peer we connected to as client can also be subscribed to our
            // server, giving two links to one device.
            if (clients.containsKey(key) || key in connecting) return
            // Counts only client links; server subscribers are not capped here.
            if (clients.size + pending.size >= MAX_PEERS) return
            connecting.add(key)
            device.connectGatt(context, false, gattCallback)?.let { pending[key] = it }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val addr = gatt.device.address
            val key = "cli:$addr"
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                pending.remove(key)
                clients[key] = gatt
                // Service discovery waits for onMtuChanged; blePayload stays at its fixed size
                // whatever MTU is agreed.
                gatt.requestMtu(247)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                connecting.remove(key); clients.remove(key); clientChars.remove(key); pending.remove(key)
                queues.remove(key); busy.remove(key)
                try { gatt.close() } catch (_: Exception) {}
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery starts only after the MTU exchange finishes, keeping one GATT operation at
            // a time, and runs whatever the MTU status.
            try { gatt.discoverServices() } catch (_: Exception) {}
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val key = "cli:${gatt.device.address}"
            val service = gatt.getService(SERVICE_UUID)
            val ch = service?.getCharacteristic(CHAR_UUID)
            // A device lacking the characteristic is closed; its key stays in connecting so later
            // scan results skip it until stop.
            if (ch == null) { gatt.close(); clients.remove(key); return }
            // Report the link only once per connection attempt; then subscribe for notifications.
            if (connecting.remove(key)) {
                onLinkConnected(this@BleTransport, key)
            }
            clientChars[key] = ch
            gatt.setCharacteristicNotification(ch, true)
            val d = ch.getDescriptor(CCCD_UUID)
            if (d != null) {
                // Writing the enable value lands in the peer's onDescriptorWriteRequest, which
                // adds this device to that peer's subscribers.
                d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(d)
            }
        }

        // Older Android delivers the data through characteristic.value; a null value is dropped.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == CHAR_UUID) {
                reassembler.offer("cli:${gatt.device.address}", characteristic.value ?: return)
            }
        }

        // Newer Android passes the value directly, so both overloads feed the same reassembly key.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == CHAR_UUID) {
                reassembler.offer("cli:${gatt.device.address}", value)
            }
        }

        // Even for write-without-response this callback frees the link for the next frame.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            onWriteComplete("cli:${gatt.device.address}")
        }
    }

    // ---------- send / queue ----------

    override fun sendTo(peerId: String, bytes: ByteArray) {
        // peerId must be a srv: or cli: link key, since issue picks its route from that prefix.
        enqueue(peerId, Wire.fragment(bytes, blePayload))
    }

    /**
     * The same frame list is queued for every link, so a peer linked both ways receives it twice.
     */
    override fun broadcastUnencrypted(bytes: ByteArray) {
        val frames = Wire.fragment(bytes, blePayload)
        for (addr in clients.keys) enqueue(addr, frames)
        for (d in subscribers) enqueue("srv:${d.address}", frames)
    }

    private fun enqueue(key: String, frames: List<ByteArray>) {
        val q = queues.getOrPut(key) { ArrayDeque() }
        synchronized(q) { for (f in frames) q.add(f) }
        pump(key)
    }

    /**
     * Example: frames A and B are queued; A is issued and busy is held; its completion clears busy
     * and pump issues B; after B completes, poll returns null and busy is released.
     */
    private fun pump(key: String) {
        if (!busy.add(key)) return // a write is already in flight
        val q = queues[key] ?: run { busy.remove(key); return }
        val frame = synchronized(q) { q.poll() } ?: run { busy.remove(key); return }
        // A refused frame goes back to the head of its queue so order is kept, and pump runs again
        // on the main looper 250 ms later.
        if (!issue(key, frame)) {
            synchronized(q) { q.addFirst(frame) }
            busy.remove(key)
            // try again shortly
            Handler(Looper.getMainLooper()).postDelayed({ pump(key) }, 250)
        }
    }

    private fun onWriteComplete(key: String) {
        busy.remove(key)
        pump(key)
    }

    /**
     * Returns whether the stack accepted the frame; false covers missing peers, a missing
     * characteristic and any thrown exception.
     */
    private fun issue(key: String, frame: ByteArray): Boolean {
        return try {
            if (key.startsWith("srv:")) {
                val addr = key.removePrefix("srv:")
                // The server route finds the device by address among current subscribers, so a
                // peer that turned notifications off gets nothing.
                val device = subscribers.firstOrNull { it.address == addr } ?: return false
                val ch = serverChar ?: return false
                synchronized(ch) {
                    ch.value = frame
                    // Notification without confirmation; the result is true only when a server
                    // exists and accepts it.
                    gattServer?.notifyCharacteristicChanged(device, ch, false) == true
                }
            } else {
                val gatt = clients[key] ?: return false
                val ch = clientChars[key] ?: return false
                ch.value = frame
                // Write without response, with completion still reported through
                // onCharacteristicWrite.
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                gatt.writeCharacteristic(ch)
            }
        } catch (_: Exception) { false }
    }

    // ---------- teardown ----------

    override fun stop() {
        running = false
        // Unregistering throws if the receiver was never registered, so the call is wrapped.
        try { context.unregisterReceiver(btReceiver) } catch (_: Exception) {}
        stopInternal()
    }

    /**
     * Shared by stop and the Bluetooth-off path; it does not touch running, which is what
     * separates a final stop from a temporary outage.
     */
    private fun stopInternal() {
        try {
            val sc = scanner
            val a = adapter
            // Scanning is stopped only while the adapter is enabled.
            if (sc != null && a != null && a.isEnabled) sc.stopScan(scanCallback)
        } catch (_: Exception) {}
        try { advertiser?.stopAdvertising(advCallback) } catch (_: Exception) {}
        for (g in clients.values) { try { g.close() } catch (_: Exception) {} }
        for (g in pending.values) { try { g.close() } catch (_: Exception) {} }
        pending.clear()
        clients.clear(); clientChars.clear(); connecting.clear()
        subscribers.clear(); queues.clear(); busy.clear()
        try { gattServer?.close() } catch (_: Exception) {}
        gattServer = null
    }

    companion object {
        // Service, characteristic and client-config descriptor UUIDs.
        val SERVICE_UUID: UUID = UUID.fromString("0000a55a-0000-1000-8000-00805f9b34fb")
        val CHAR_UUID: UUID = UUID.fromString("0000a55b-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Caps only links this device opens as client.
         */
        const val MAX_PEERS = 6
    }
}
