/*
 * Orders channel ids by ascending rank taken from the map.
 */
package com.brarator.chat.core

import com.brarator.chat.core.id.Id

class OrderChannelsRankComparator<T>(
    private val rank: HashMap<Id, Int>
): Comparator<Id> {
    override fun compare(a: Id, b: Id): Int {
        // An id with no rank gets Int.MAX_VALUE, so rank 3 sorts before an unranked id.
        val aRank = rank[a] ?: Int.MAX_VALUE
        val bRank = rank[b] ?: Int.MAX_VALUE
        return compareValues(aRank, bRank)
    }
}
