/*
 * Orders posts by ascending createAt, using compareValues.
 */
package com.brarator.web.brarator

import com.brarator.web.models.Post
import kotlin.comparisons.compareValues

internal class ApplyCompareByComparator<T> : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int = compareValues(a.createAt, b.createAt)
}
