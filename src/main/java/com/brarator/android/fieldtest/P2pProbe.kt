/*
 * Wi-Fi Direct helpers of the P2P probe, shared with P2pKeeper: the runtime permission Wi-Fi
 * Direct needs, blocking reads of the connection and group info, the framework calls made
 * synchronous (null on success, the failure code, or TIMEOUT), the fixed-name group config built
 * from a P2pCred, and readable failure reasons. (The probe's run, its Timeline and rec are still
 * to be written with the probe runner; see P2pProbeReceiver1 and P2pProbeRun7.)
 */
package com.brarator.android.fieldtest

import android.Manifest
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** The Wi-Fi Direct probe's framework helpers. */
object P2pProbe {
    /** What [await] returns when no callback arrived in time. */
    const val TIMEOUT = -1
    private const val INFO_WAIT_S = 5L
    private const val CALL_WAIT_S = 10L

    /** Nearby Wi-Fi devices on Android 13+, fine location before. */
    fun permission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION

    /** The connection info, waiting up to 5 s; null on timeout or failure. */
    fun connectionInfo(m: WifiP2pManager, ch: WifiP2pManager.Channel): WifiP2pInfo? {
        val result = AtomicReference<WifiP2pInfo?>(null)
        val latch = CountDownLatch(1)
        try {
            m.requestConnectionInfo(ch) {
                result.set(it)
                latch.countDown()
            }
        } catch (e: Exception) {
            return null
        }
        latch.await(INFO_WAIT_S, TimeUnit.SECONDS)
        return result.get()
    }

    /** The group info, waiting up to 5 s; null on timeout, failure or no group. */
    fun groupInfo(m: WifiP2pManager, ch: WifiP2pManager.Channel): WifiP2pGroup? {
        val result = AtomicReference<WifiP2pGroup?>(null)
        val latch = CountDownLatch(1)
        try {
            m.requestGroupInfo(ch) {
                result.set(it)
                latch.countDown()
            }
        } catch (e: Exception) {
            return null
        }
        latch.await(INFO_WAIT_S, TimeUnit.SECONDS)
        return result.get()
    }

    /** The first IPv4 address of the interface named [iface], or null. */
    fun ipv4Of(iface: String): Inet4Address? = runCatching {
        NetworkInterface.getByName(iface)?.inetAddresses?.toList()?.filterIsInstance<Inet4Address>()?.firstOrNull()
    }.getOrNull()

    /** A config for the fixed-name group of [cred] (API 29+); null when it cannot be built. */
    fun fixedConfig(cred: P2pCred): WifiP2pConfig? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            WifiP2pConfig.Builder()
                .setNetworkName(cred.name)
                .setPassphrase(cred.passphrase)
                .enablePersistentMode(false)
                .build()
        }.getOrNull()
    }

    /**
     * Runs a framework call and waits up to 10 s for its answer: null on success, the failure
     * code, or [TIMEOUT]. A call that throws (a missing permission, say) gives ERROR (0).
     */
    fun await(block: (WifiP2pManager.ActionListener) -> Unit): Int? {
        val result = AtomicReference<Int?>(TIMEOUT)
        val latch = CountDownLatch(1)
        try {
            block(P2pProbeAwait1(result, latch))
        } catch (e: RuntimeException) {
            return WifiP2pManager.ERROR
        }
        latch.await(CALL_WAIT_S, TimeUnit.SECONDS)
        return result.get()
    }

    /** Removes the current group and returns the reason text; [log] hears the outcome if given. */
    fun removeGroup(m: WifiP2pManager, ch: WifiP2pManager.Channel, log: ((String) -> Unit)?): String {
        val r = reason(await { l -> m.removeGroup(ch, l) })
        log?.invoke("removeGroup: $r")
        return r
    }

    /** Readable text of an [await] result. */
    fun reason(code: Int?): String = when (code) {
        null -> "OK"
        WifiP2pManager.ERROR -> "ERROR"
        WifiP2pManager.P2P_UNSUPPORTED -> "UNSUPPORTED"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
        TIMEOUT -> "no answer"
        else -> "code $code"
    }
}

/**
 * Records null on success or the failure reason on failure, then releases the latch so a waiting
 * thread can read the outcome.
 */
private class P2pProbeAwait1(
    private val result: AtomicReference<Int?>,
    private val latch: CountDownLatch,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        result.set(null)
        latch.countDown()
    }

    override fun onFailure(reason: Int) {
        result.set(reason)
        latch.countDown()
    }
}
