package com.brarator.chat.core.model

import com.brarator.chat.core.id.Id

/** Per-user sidebar grouping. */
data class SidebarCategory(
    val id: Id,
    val userId: Id,
    val displayName: String = "",
    val type: String = "",    // SidebarCategoryType
    val sorting: String = "manual", // SidebarSorting
    val collapsed: Boolean = false,
    val order: Int = 0,
    val channelIds: List<Id> = emptyList(),
    val localSeq: Long = 0,
)
