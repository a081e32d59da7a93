/*
 * Orders byte arrays by string comparison of the encodings returned by hex.
 */
package com.brarator.dag

import com.brarator.protocol.hex

internal class ChatNodeRecallKeysComparator<T> : Comparator<ByteArray> {
    override fun compare(a: ByteArray, b: ByteArray): Int = hex(a).compareTo(hex(b))
}
