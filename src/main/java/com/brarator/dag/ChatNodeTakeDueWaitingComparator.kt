/*
 * Orders DagNodePacket values by timestamp, earliest first, and equal timestamps compare as equal.
 */
package com.brarator.dag

internal class ChatNodeTakeDueWaitingComparator<T> : Comparator<DagNodePacket> {
    override fun compare(a: DagNodePacket, b: DagNodePacket): Int = a.timestamp.compareTo(b.timestamp)
}
