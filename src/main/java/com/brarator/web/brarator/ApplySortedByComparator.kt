/*
 * Orders posts by ascending createSeq, using compareValues.
 */
package com.brarator.web.brarator

import com.brarator.web.models.Post
import kotlin.comparisons.compareValues

internal class ApplySortedByComparator<T> : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int = compareValues(a.createSeq, b.createSeq)
}
