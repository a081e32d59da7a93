/*
 * Read-only view of a sidebar category, with type and sorting kept as plain strings rather than
 * enums.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

data class SidebarCategoryView(
    val id: Id,
    val displayName: String,
    val type: String,
    val sorting: String,
    val collapsed: Boolean,
    val order: Int,
    val channelIds: List<Id>
)
