/*
 * Turns vertical drags on one sidebar category into live reordering of the category list, moving
 * it one slot each time the accumulated offset passes a fixed swap threshold. Drag index, offset
 * and order are Compose state passed in, so every category's handler works on the same list. A
 * move is made only when the neighbour in the drag direction is not typed "favorites". When the
 * drag ends, the category ids in their new order go to store.reorderCategories. A cancelled drag
 * only clears the drag state.
 */
package com.brarator.chat.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.brarator.chat.ChatStore
import com.brarator.chat.core.dto.SidebarCategoryView

/** Drag-to-reorder handling for sidebar categories; a category never swaps places with the favorites category. */
internal class SidebarDragHandler(
    private val index: Int,
    private val dragIndexDelegate: MutableState<Int?>,
    private val dragOffsetDelegate: MutableState<Float>,
    private val store: ChatStore,
    private val orderDelegate: MutableState<List<SidebarCategoryView>>,
    private val swapThreshold: Float,
) : PointerInputEventHandler {
    private var dragIndex: Int? by dragIndexDelegate
    private var dragOffset: Float by dragOffsetDelegate
    private var order: List<SidebarCategoryView> by orderDelegate

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { _ -> dragIndex = index; dragOffset = 0f },
            onDrag = { change, amount ->
                change.consume()
                dragOffset += amount.y
                dragIndex?.let { cur ->
                    if (dragOffset > swapThreshold && cur < order.lastIndex) {
                        val nextCat = order[cur + 1]
                        // When the neighbour below is "favorites", no swap happens and the offset
                        // is not reduced, so it keeps growing while the dragged category stays
                        // where it is.
                        if (nextCat.type != "favorites") {
                            order = order.toMutableList().also { it.add(cur + 1, it.removeAt(cur)) }
                            dragIndex = cur + 1
                            // The threshold is subtracted and the remainder kept, so a threshold
                            // of 80 and an offset of 100 leave 20 after one move down.
                            dragOffset -= swapThreshold
                        }
                    } else if (dragOffset < -swapThreshold && cur > 0) {
                        val prevCat = order[cur - 1]
                        // The same guard applies when dragging up, so a category never passes a
                        // "favorites" category above it.
                        if (prevCat.type != "favorites") {
                            order = order.toMutableList().also { it.add(cur - 1, it.removeAt(cur)) }
                            dragIndex = cur - 1
                            dragOffset += swapThreshold
                        }
                    }
                }
            },
            onDragEnd = {
                store.reorderCategories(order.map { it.id })
                dragIndex = null; dragOffset = 0f
            },
            onDragCancel = { dragIndex = null; dragOffset = 0f },
        )
    }
}
