package com.brarator.chat.ui

import com.brarator.chat.dag.DagChatBackend
import com.brarator.chat.dag.NetworkSummary

/** Makes the selected network active and dismisses the switcher. */
internal class SetActiveNetworkAction(
    private val backend: DagChatBackend,
    private val summary: NetworkSummary,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The switcher is dismissed only after setActiveNetwork returns without throwing.
        backend.setActiveNetwork(summary.id)
        onDismiss()
    }
}
