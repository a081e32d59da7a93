package com.brarator.chat.ui

import com.brarator.chat.core.id.Id
import com.brarator.chat.dag.NetworkSummary

/** Starts the invite flow for the given network. */
internal class InviteNetworkAction(
    private val onInvite: (Id) -> Unit,
    private val summary: NetworkSummary,
) : () -> Unit {
    override fun invoke() {
        // Forwards only the summary's id to the invite flow.
        onInvite(summary.id)
    }
}
