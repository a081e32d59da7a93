/*
 * Receives the wake alarm that PowerPolicy sets for the next sync window and hands it to the node
 * service, which opens the window, or starts the node if none runs.
 */
package com.brarator.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Target of [PowerPolicy]'s wake alarm. */
class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NodeService.wake(context)
    }
}
