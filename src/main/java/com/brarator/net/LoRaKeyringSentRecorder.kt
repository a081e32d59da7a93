/*
 * Adapts a ChatNode's recordLoRaKeyringSent into a two-argument function value that takes a cmac
 * and a sent time.
 */
package com.brarator.net

import com.brarator.dag.ChatNode

private class LoRaKeyringSentRecorder(private val receiver: ChatNode) : (ByteArray, Long) -> Unit {
    override fun invoke(cmac: ByteArray, sent: Long) {
        receiver.recordLoRaKeyringSent(cmac, sent)
    }
}
