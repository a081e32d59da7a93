package com.brarator.chat.core

import com.brarator.chat.core.dto.SyncResponse
import com.brarator.chat.core.id.Id
import kotlinx.coroutines.flow.FlowCollector

/** Emits the current sync, then a new sync whenever the notifier reports a change past the cursor. */
internal suspend fun FlowCollector<SyncResponse>.emitSyncUpdates(
    initialCursor: Long,
    service: ChatService,
    userId: Id,
) {
    var lastCursor = initialCursor
    val initial = service.buildSync(userId, lastCursor)
    lastCursor = initial.cursor
    emit(initial)
    service.notifier.changes.collect { tick ->
        if (tick <= lastCursor) return@collect
        val next = service.buildSync(userId, lastCursor)
        lastCursor = next.cursor
        emit(next)
    }
}
