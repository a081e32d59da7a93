/*
 * Keeps BLE links to bonded LoRa modems, sending DAG frames out through them and passing DAG
 * frames received from them back to the caller. start registers a broadcast receiver and opens a
 * GATT client per matching bonded device. A successful connection requests an MTU, the MTU
 * callback discovers services, and service discovery enables TX notifications. Outbound frames are
 * fragmented, hex-framed, sliced and queued per connected address, and pumpNext writes one slice
 * at a time, advancing on each write completion. Inbound notifications accumulate per address as
 * text until a ##…## span can be parsed and reassembled; disconnect and stop clear all per-address
 * maps.
 */
package com.brarator.chat.dagchat.net

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.brarator.chat.protocol.LoRaBridge
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets

/**
 * BLE GATT client for Heltec LoRa modems over the Nordic UART service:
 * connects to bonded devices whose name has a known prefix, writes DAG
 * frames as hex-framed `LoRaBridge` fragments, and reassembles inbound hex
 * text notifications into framed DAG bytes.
 */
class LoRaBleClient(
    private val context: Context,
    private val log: (String) -> Unit,
    private val onFramedReceived: (ByteArray) -> Unit
) {
    /**
     * Both are getters, so the system service and adapter are looked up again on every access.
     */
    private val btManager get() = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter get() = btManager.adapter

    /**
     * Volatile because the broadcast receiver and GATT callbacks read it, and it stops
     * connectBonded from opening clients after stop.
     */
    @Volatile private var running = false
    /**
     * Only addresses that reached STATE_CONNECTED with GATT_SUCCESS; isConnected and sendFramed
     * treat these as the live links.
     */
    private val gatts = ConcurrentHashMap<String, BluetoothGatt>()
    // Every GATT client opened by connectBonded, connected or still waiting to connect.
    private val clients = ConcurrentHashMap<String, BluetoothGatt>()
    /**
     * An entry means services were discovered, and pumpNext will not write to an address without
     * one.
     */
    private val rxChars = ConcurrentHashMap<String, BluetoothGattCharacteristic>()
    /**
     * ArrayDeque is not thread-safe, so every add, poll and addFirst on a queue holds that queue's
     * monitor.
     */
    private val queues = ConcurrentHashMap<String, ArrayDeque<ByteArray>>()
    /**
     * An address is in this set while a write to it is in flight; a false return from add is what
     * keeps pumpNext to one write at a time.
     */
    private val busy: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val accum = ConcurrentHashMap<String, StringBuilder>()
    /**
     * A single reassembler is shared by all modems, so fragments of one message id can arrive
     * through different links.
     */
    private val reassembler = LoRaBridge.Reassembler()
    /**
     * Message ids are masked to 16 bits in sendFramed, so after 65535 the next id is 0.
     */
    private val msgId = AtomicInteger(0)

    fun isConnected() = gatts.isNotEmpty()

    fun start() {
        // A second start is ignored, so the receiver is registered only once.
        if (running) return
        running = true
        runCatching {
            val f = IntentFilter().apply {
                // Both broadcasts rerun connectBonded so a device that comes in range or is newly
                // bonded gets a client.
                addAction("android.bluetooth.device.action.ACL_CONNECTED")
                addAction("android.bluetooth.device.action.BOND_STATE_CHANGED")
            }
            ContextCompat.registerReceiver(context, bondReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        connectBonded()
    }

    /**
     * A connected gatt sits in both gatts and clients, so it may be closed twice; each close is
     * wrapped in runCatching.
     */
    fun stop() {
        running = false
        runCatching { context.unregisterReceiver(bondReceiver) }
        gatts.values.forEach { runCatching { it.close() } }
        clients.values.forEach { runCatching { it.close() } }
        gatts.clear(); rxChars.clear(); queues.clear(); busy.clear(); accum.clear()
        clients.clear()
    }

    private fun isHeltec(name: String?) =
        name != null && NAME_PREFIXES.any { name.startsWith(it) }

    @SuppressLint("MissingPermission")
    private fun connectBonded() {
        if (!running) return
        // Without Bluetooth permission bondedDevices throws SecurityException; that is treated as
        // no bonded devices.
        val bonded = try { adapter?.bondedDevices } catch (_: SecurityException) { null } ?: emptySet()
        for (d in bonded) {
            // Addresses that already have a client are skipped, so repeated broadcasts do not open
            // duplicate connections.
            if (!isHeltec(d.name) || gatts.containsKey(d.address) || clients.containsKey(d.address)) continue
            log("[LoRa] connecting to ${d.name}")
            // autoConnect=true lets the system reconnect automatically.
            runCatching { d.connectGatt(context, true, gattCallback) }.getOrNull()?.let { clients[d.address] = it }
        }
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (running) connectBonded() }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val addr = gatt.device.address
            // Service discovery waits for the MTU callback, so it starts only after MTU
            // negotiation.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatts[addr] = gatt
                runCatching { gatt.requestMtu(247) }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Queued slices and partial inbound text for the address are dropped, so a
                // reconnect starts with empty state.
                gatts.remove(addr); rxChars.remove(addr); queues.remove(addr)
                busy.remove(addr); accum.remove(addr)
                // The gatt stays open in clients, so autoConnect brings the modem back and stop
                // closes it.
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery runs whatever the MTU status is, so a refused MTU change still brings the
            // link up.
            runCatching { gatt.discoverServices() }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val addr = gatt.device.address
            // Without the service the address stays in gatts but gets no rxChars entry, so
            // sendFramed queues to it and nothing is written.
            val svc = gatt.getService(UART_SERVICE) ?: run {
                log("[LoRa] no UART service on ${gatt.device.name}"); return
            }
            val rx = svc.getCharacteristic(UART_RX)
            val tx = svc.getCharacteristic(UART_TX)
            if (rx == null || tx == null) { log("[LoRa] missing RX/TX characteristic"); return }
            rxChars[addr] = rx
            // Notifications need both the local flag and the CCCD write; when the CCCD write
            // completes, onDescriptorWrite pumps slices queued during setup.
            gatt.setCharacteristicNotification(tx, true)
            tx.getDescriptor(CCCD)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(it)
            }
            log("[LoRa] modem ready: ${gatt.device.name}")
        }

        // This older overload reads the value from the characteristic, and the overload below gets
        // it as a parameter.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            if (ch.uuid == UART_TX) onInbound(gatt.device.address, ch.value ?: return)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            if (ch.uuid == UART_TX) onInbound(gatt.device.address, value)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // busy is cleared whatever the status, so a failed write still lets the next slice go.
            busy.remove(gatt.device.address)
            pumpNext(gatt.device.address)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            pumpNext(gatt.device.address)
        }
    }

    private fun onInbound(addr: String, bytes: ByteArray) {
        val sb = accum.getOrPut(addr) { StringBuilder() }
        sb.append(String(bytes, Charsets.US_ASCII))
        // Extract complete ##...## frames from the stream.
        while (true) {
            val start = sb.indexOf("##")
            // With no start marker, a trailing single # is kept in case the next notification
            // begins with #; for example "ab#" keeps "#", and "abc" clears the buffer.
            if (start < 0) { if (sb.endsWith("#")) sb.delete(0, sb.length - 1) else sb.setLength(0); return }
            if (start > 0) sb.delete(0, start)
            // Example: "xx##AB12##" is trimmed to "##AB12##", end is 6, and substring(0, 8) is
            // parsed.
            val end = sb.indexOf("##", 2)
            if (end < 0) return
            val frames = LoRaBridge.parseHexFrames(sb.substring(0, end + 2))
            // A frame that is not pure hex keeps its closing marker, which may open the next frame.
            sb.delete(0, if (frames.isEmpty()) end else end + 2)
            for (hf in frames) {
                // offer returns null until every fragment of a message has arrived.
                val b = reassembler.offer(hf) ?: continue
                runCatching { onFramedReceived(b) }
            }
        }
    }

    fun sendFramed(type: Byte, payload: ByteArray) {
        if (gatts.isEmpty()) return
        // The type byte goes first; for example a 10-byte payload becomes 11 bytes with framed[0]
        // = type.
        val framed = ByteArray(payload.size + 1).also { it[0] = type; payload.copyInto(it, 1) }
        // Messages over 32768 bytes, and sends with no connected link, are dropped silently.
        if (framed.size > 32768) return
        val id = msgId.incrementAndGet() and 0xFFFF
        val hexFrames = LoRaBridge.fragment(id, framed).map { LoRaBridge.hexFrame(it).toByteArray(Charsets.US_ASCII) }
        // Split each hex frame into slices of at most WRITE_CHUNK bytes;
        // a slice never spans two frames.
        val chunks = hexFrames.flatMap { f ->
            f.toList().chunked(WRITE_CHUNK).map { it.toByteArray() }
        }
        // Every connected address gets the same slices in the same order.
        for (addr in gatts.keys) enqueue(addr, chunks)
    }

    private fun enqueue(addr: String, chunks: List<ByteArray>) {
        val q = queues.getOrPut(addr) { ArrayDeque() }
        synchronized(q) { chunks.forEach { q.add(it) } }
        pumpNext(addr)
    }

    @SuppressLint("MissingPermission")
    private fun pumpNext(addr: String) {
        // If a write is already in flight, its completion callback will call pumpNext again.
        if (!busy.add(addr)) return
        val gatt = gatts[addr]
        val rx = rxChars[addr]
        // No chunk is taken before the link can write it, so one sent during setup is not lost.
        val next = if (gatt == null || rx == null) null else queues[addr]?.let { synchronized(it) { it.poll() } }
        // busy is released here so a later enqueue, write completion or descriptor write can
        // restart the pump.
        if (next == null || gatt == null || rx == null) { busy.remove(addr); return }
        // onCharacteristicWrite clears busy and pumps the next hex chunk.
        val ok = runCatching {
            // Default write type asks for a write response, so onCharacteristicWrite fires and
            // moves the queue on.
            rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            rx.value = next
            gatt.writeCharacteristic(rx)
        }.getOrDefault(false)
        // A rejected write puts that chunk back at the front; a later completion or send retries it.
        if (!ok) { queues[addr]?.let { synchronized(it) { it.addFirst(next) } }; busy.remove(addr) }
    }

    companion object {
        val UART_SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val UART_RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val UART_TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        /**
         * Standard Client Characteristic Configuration descriptor, written to turn on
         * notifications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Matched with startsWith against the device name.
         */
        val NAME_PREFIXES = listOf("Heltec_Walkie_", "Heltec_DAG_", "Heltec_")
        // Largest single GATT write.
        const val WRITE_CHUNK = 180
    }
}
