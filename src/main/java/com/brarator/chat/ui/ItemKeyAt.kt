package com.brarator.chat.ui

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws; null items reach key unchanged.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
