package com.brarator.chat.ui

import androidx.compose.runtime.MutableState
import com.brarator.chat.dag.DagChatBackend
import kotlinx.coroutines.delay

/**
 * Polls every 500 ms until the backend reports at least one available network.
 */
private suspend fun waitForNetworks(backend: DagChatBackend) {
    // Returns at once if a network already exists, and never returns if none appears, so
    // cancellation is the only other exit.
    while (backend.availableNetworks().isEmpty()) delay(500L)
}

/**
 * After 15 seconds, reveals the bootstrap fallback unless [contacted] has become true.
 */
private suspend fun awaitBootstrapTimeout(
    contacted: MutableState<Boolean>,
    showBootstrap: MutableState<Boolean>,
) {
    delay(15000L)
    // Checked once after the full 15 s; later contact never hides the fallback again.
    if (!contacted.value) showBootstrap.value = true
}
