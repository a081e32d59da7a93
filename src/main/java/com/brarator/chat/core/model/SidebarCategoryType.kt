/*
 * Holds string constants for the sidebar category kinds stored in SidebarCategory.type.
 */
package com.brarator.chat.core.model

/** Values for [SidebarCategory.type]. */
object SidebarCategoryType {
    const val FAVORITES = "favorites"
    const val DIRECT_MESSAGES = "direct_messages"
    const val CHANNELS = "channels"
    const val CUSTOM = "custom"
}
