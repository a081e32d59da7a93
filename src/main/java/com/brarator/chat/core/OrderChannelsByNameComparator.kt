/*
 * Orders channel ids by their display names, using the supplied string comparator.
 */
package com.brarator.chat.core

import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.id.Id

class OrderChannelsByNameComparator<T>(
    private val last: Comparator<String>,
    private val byId: Map<Id, ChannelView>
): Comparator<Id> {
    override fun compare(a: Id, b: Id): Int {
        // getValue throws NoSuchElementException if an id has no entry in byId.
        val aName = byId.getValue(a).displayName
        val bName = byId.getValue(b).displayName
        return last.compare(aName, bName)
    }
}
