package com.brarator.chat.protocol.sync

/** A Want entry for event `id`, optionally limited to the listed `indices`;
 *  `indices` may be null. Equality compares the id by content. */
data class Want(val id: ByteArray, val indices: List<Int>?) {
    /**
     * ByteArray compares by reference by default; null indices and an empty list are not equal.
     */
    override fun equals(other: Any?): Boolean =
        other is Want && id.contentEquals(other.id) && indices == other.indices

    /**
     * Kept consistent with equals by hashing id content.
     */
    override fun hashCode(): Int = id.contentHashCode() * 31 + (indices?.hashCode() ?: 0)
}
