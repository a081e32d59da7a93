/*
 * The Bluetooth lock-step: this phone advertises where it stands in the run (a StepMsg in the
 * service data under SERVICE) and listens, through the shared scan, for the other phone's. set
 * re-advertises on every change; pauseAdvertising and resumeAdvertising let BleRadio make room for
 * another advertiser. peer gives the last message heard with its age, freshPeer only while it is
 * within StepMachine.STALE_MS.
 */
package com.brarator.android.fieldtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.UUID

/** The lock-step advert and scan of one run ("Run all"). */
class BleStep private constructor(private val adapter: BluetoothAdapter) {

    /** This phone's wish for a soak over Wi-Fi Direct (flag F_P2P_SOAK of the advert). */
    @Volatile
    var wantP2pSoak = false

    /** The LAN tag advertised with F_LAN; 0 when this phone has no Wi-Fi network. */
    @Volatile
    var lanTag = 0

    @Volatile
    private var last: StepMsg.Msg? = null

    @Volatile
    private var lastAt = 0L

    private var section = StepOrder.ORDER[0]
    private var phase = StepMsg.Phase.IDLE
    private var together: Char? = null
    private var advert: AdvertiseCallback? = null
    private var paused = false

    /** Advertises this phone at [section] in [phase]; [together] names where it saw the peer ready. */
    @Synchronized
    fun set(section: Char, phase: StepMsg.Phase, together: Char? = null) {
        this.section = section
        this.phase = phase
        this.together = together
        if (!paused) publish()
    }

    /** The last message from the other phone and its age in ms, or null if none was heard. */
    fun peer(): Pair<StepMsg.Msg, Long>? {
        val m = last ?: return null
        return m to (SystemClock.elapsedRealtime() - lastAt)
    }

    /** The other phone's last message while it is still current, else null. */
    fun freshPeer(): StepMsg.Msg? = peer()?.takeIf { it.second in 0..StepMachine.STALE_MS }?.first

    @Synchronized
    fun pauseAdvertising() {
        paused = true
        advert?.let { BleRadio.stopAdvert(adapter, AdvertSlots.LOCK_STEP, it) }
        advert = null
    }

    @Synchronized
    fun resumeAdvertising() {
        paused = false
        publish()
    }

    @Synchronized
    fun stop() {
        BleRadio.unsubscribe(SCAN_KEY)
        advert?.let { BleRadio.stopAdvert(adapter, AdvertSlots.LOCK_STEP, it) }
        advert = null
        paused = true
    }

    private fun publish() {
        advert?.let { BleRadio.stopAdvert(adapter, AdvertSlots.LOCK_STEP, it) }
        advert = null
        val tag = lanTag
        val flags = (if (tag != 0) StepMsg.F_LAN else 0) or (if (wantP2pSoak) StepMsg.F_P2P_SOAK else 0)
        val msg = StepMsg.encode(StepMsg.Msg(Kit.testId, section, phase, flags, together, tag))
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(false)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(ParcelUuid(SERVICE), msg)
            .build()
        val (cb, reason) = BleRadio.startAdvert(adapter, AdvertSlots.LOCK_STEP, settings, data, null)
        advert = cb
        if (cb == null) Kit.log("lock-step: advert not started: $reason")
    }

    private fun heard(r: ScanResult) {
        val m = StepMsg.parse(r.scanRecord?.getServiceData(ParcelUuid(SERVICE))) ?: return
        if (m.testId == Kit.testId || !Kit.peer.saw(m.testId, "Bluetooth")) return
        last = m
        lastAt = SystemClock.elapsedRealtime()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("5c1e7e57-7e1a-4b3a-9f1d-7e1abea70011")
        private const val SCAN_KEY = "lock-step"

        /** Starts the lock-step, or returns null and the reason it cannot run. */
        fun start(context: Context): Pair<BleStep?, String> {
            val a = context.getSystemService(BluetoothManager::class.java)?.adapter
                ?: return null to "no Bluetooth adapter"
            if (!a.isEnabled) return null to "Bluetooth is off"
            val step = BleStep(a)
            val error = try {
                BleRadio.subscribe(context, SCAN_KEY) { step.heard(it) }
            } catch (e: SecurityException) {
                describe(e)
            }
            if (error != null) {
                BleRadio.unsubscribe(SCAN_KEY)
                return null to error
            }
            step.set(StepOrder.ORDER[0], StepMsg.Phase.IDLE)
            return step to "on"
        }
    }
}
