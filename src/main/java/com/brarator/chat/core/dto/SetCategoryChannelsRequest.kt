package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

// Sidebar categories.
data class SetCategoryChannelsRequest(val channelIds: List<Id>)
