package com.brarator.chat.ui

/** Default content type for list items: none. */
internal val NullItemKey: (Any?) -> Any? = { null }
