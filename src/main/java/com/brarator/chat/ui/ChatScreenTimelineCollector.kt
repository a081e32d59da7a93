package com.brarator.chat.ui

import com.brarator.chat.ChatStore
import com.brarator.chat.core.id.Id

import kotlinx.coroutines.flow.FlowCollector

/** Calls [ChatStore.loadOlder] for the channel whenever the flow emits true. */
internal class ChatScreenTimelineCollector(
    private val store: ChatStore,
    private val channelId: Id,
) : FlowCollector<Boolean> {
    /**
     * The next value waits until loadOlder returns, and every repeated true loads again.
     */
    override suspend fun emit(value: Boolean) {
        if (value) store.loadOlder(channelId)
    }
}
