/*
 * Orders pairs ascending by their Long second element and ignores the first element.
 */
package com.brarator.dag

internal class ChatNodeDagAncestorsForComparator<T> : Comparator<Pair<*, Long>> {
    override fun compare(a: Pair<*, Long>, b: Pair<*, Long>): Int = a.second.compareTo(b.second)
}
