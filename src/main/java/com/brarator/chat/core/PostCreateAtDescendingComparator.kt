/*
 * Orders posts newest first: swapping the arguments makes a larger createAt sort earlier.
 */
package com.brarator.chat.core

import com.brarator.chat.core.model.Post

class PostCreateAtDescendingComparator<T> : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int = compareValues(b.createAt, a.createAt)
}
