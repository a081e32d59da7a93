/*
 * Applies the given post comparator, then breaks ties by createLocalSeq with the higher value
 * first.
 */
package com.brarator.chat.core

import com.brarator.chat.core.model.Post

class PostLocalSeqThenDescendingComparator<T>(
    private val last: Comparator<Post>
): Comparator<Post> {
    override fun compare(a: Post, b: Post): Int {
        val cursor = last.compare(a, b)
        // The arguments are swapped, so seq 5 sorts before seq 2.
        return if (cursor != 0) cursor else compareValues(b.createLocalSeq, a.createLocalSeq)
    }
}
