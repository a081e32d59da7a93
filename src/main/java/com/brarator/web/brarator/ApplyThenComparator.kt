/*
 * Wraps another post comparator and breaks its ties by comparing the posts' ids.
 */
package com.brarator.web.brarator

import com.brarator.web.models.Post

internal class ApplyThenComparator<T>(private val first: Comparator<Post>) : Comparator<Post> {

    override fun compare(a: Post, b: Post): Int {
        var c = first.compare(a, b)
        if (c == 0) c = a.id.compareTo(b.id)

        return c
    }
}
