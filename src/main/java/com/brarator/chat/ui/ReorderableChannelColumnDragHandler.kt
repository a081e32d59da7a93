/*
 * Turns vertical drags on one channel row into live reordering of a category's channel list,
 * moving the dragged channel one slot whenever its accumulated offset passes a row height. The
 * drag index, offset and order are Compose state held outside the handler, so the handlers of all
 * rows share them and the UI redraws on each swap. When the drag ends, the channel ids in their
 * new order go to the store. A cancelled drag only clears the drag index and offset.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.brarator.chat.ChatStore
import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.id.Id

/** Drag-to-reorder handling for the channel rows of one category; the new order is saved when the drag ends. */
internal class ReorderableChannelColumnDragHandler(
    private val index: Int,
    private val dragIndexDelegate: MutableState<Int?>,
    private val dragOffsetDelegate: MutableState<Float>,
    private val store: ChatStore,
    private val categoryId: Id,
    private val orderDelegate: MutableState<List<ChannelView>>,
    private val rowHeightPx: Float,
) : PointerInputEventHandler {
    private var dragIndex: Int? by dragIndexDelegate
    private var dragOffset: Float by dragOffsetDelegate
    private var order: List<ChannelView> by orderDelegate

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { _ ->
                dragIndex = index
                dragOffset = 0f
            },
            onDrag = { change, amount ->
                change.consume()
                dragOffset += amount.y
                dragIndex?.let { cur ->
                    if (dragOffset > rowHeightPx && cur < order.lastIndex) {
                        // Removing the channel at cur and inserting it at cur + 1 moves it down
                        // one slot, so [A, B, C] with cur 0 becomes [B, A, C].
                        order = order.toMutableList().also { it.add(cur + 1, it.removeAt(cur)) }
                        dragIndex = cur + 1
                        // Only the surplus offset is kept, so a drag with 100px rows that reaches
                        // 130px moves one slot and keeps 30px toward the next move.
                        dragOffset -= rowHeightPx
                    } else if (dragOffset < -rowHeightPx && cur > 0) {
                        order = order.toMutableList().also { it.add(cur - 1, it.removeAt(cur)) }
                        dragIndex = cur - 1
                        dragOffset += rowHeightPx
                    }
                }
            },
            onDragEnd = {
                store.reorderCategoryChannels(categoryId, order.map { it.id })
                dragIndex = null
                dragOffset = 0f
            },
            onDragCancel = {
                dragIndex = null
                dragOffset = 0f
            },
        )
    }
}
