/*
 * Orders posts by createAt descending, so larger timestamps come first.
 */
package com.brarator.chat.core

import com.brarator.chat.core.model.Post

class SearchPostsCreateAtComparator<T> : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int = compareValues(b.createAt, a.createAt)
}
