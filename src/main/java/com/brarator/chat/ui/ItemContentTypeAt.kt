package com.brarator.chat.ui

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws; null items reach contentType unchanged.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
