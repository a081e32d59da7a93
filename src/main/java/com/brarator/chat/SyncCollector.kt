package com.brarator.chat

import com.brarator.chat.core.dto.SyncResponse
import kotlinx.coroutines.flow.FlowCollector

/** Folds each emitted [SyncResponse] into the store's state. */
internal class SyncCollector(
    private val store: ChatStore,
) : FlowCollector<SyncResponse> {
    /**
     * Emit returns only after applySync does, so responses are applied one at a time, in arrival
     * order.
     */
    override suspend fun emit(response: SyncResponse) {
        store.applySync(response)
    }
}
