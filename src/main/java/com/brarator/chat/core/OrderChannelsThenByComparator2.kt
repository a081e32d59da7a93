/*
 * Orders channel ids by the first comparator and falls back to display-name order from byId when
 * they tie.
 */
package com.brarator.chat.core

import com.brarator.chat.core.dto.ChannelView
import com.brarator.chat.core.id.Id

class OrderChannelsThenByComparator2<T>(
    private val first: Comparator<Id>,
    private val last: Comparator<String>,
    private val byId: Map<Id, ChannelView>
): Comparator<Id> {
    override fun compare(a: Id, b: Id): Int {
        val byRank = first.compare(a, b)
        // A nonzero result returns early, so byId is consulted only for tied ids.
        if (byRank != 0) return byRank
        val aName = byId.getValue(a).displayName
        val bName = byId.getValue(b).displayName
        return last.compare(aName, bName)
    }
}
