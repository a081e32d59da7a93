package com.brarator.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brarator.chat.dag.DagChatBackend

/**
 * Clears the invite-consumed callback and stops serving the invite when the invite screen
 * leaves composition.
 */
internal class InviteScreenDisposable(
    private val backend: DagChatBackend,
) : DisposableEffectResult {
    /**
     * The callback is cleared before serving stops, so no consumed notice reaches the departed
     * screen.
     */
    override fun dispose() {
        backend.setOnInviteConsumed(null)
        backend.stopServingInvite()
    }
}
