/*
 * Records null on success or the failure reason on failure, then releases the latch so a waiting
 * thread can read the outcome.
 */
package com.brarator.android.fieldtest

import android.net.wifi.p2p.WifiP2pManager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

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
