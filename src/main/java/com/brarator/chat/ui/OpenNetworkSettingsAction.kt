/*
 * Adapts a network summary and an id callback into a no-argument action that passes that network's
 * id.
 */
package com.brarator.chat.ui

import com.brarator.chat.core.id.Id
import com.brarator.chat.dag.NetworkSummary

/** Opens the settings for the given network. */
internal class OpenNetworkSettingsAction(
    private val onOpenNetworkSettings: (Id) -> Unit,
    private val summary: NetworkSummary,
) : () -> Unit {
    override fun invoke() {
        onOpenNetworkSettings(summary.id)
    }
}
