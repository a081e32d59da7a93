/*
 * Adapts a ChatNode's loRaKeyringSentAt lookup into a plain function value that takes a cmac.
 */
package com.brarator.net

import com.brarator.dag.ChatNode

private class LoRaKeyringSentAt(private val receiver: ChatNode) : (ByteArray) -> Long? {
    override fun invoke(cmac: ByteArray) = receiver.loRaKeyringSentAt(cmac)
}
