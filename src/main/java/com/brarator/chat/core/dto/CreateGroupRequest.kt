/*
 * Holds a list of user Ids, with no size or duplicate check in this class.
 */
package com.brarator.chat.core.dto

import com.brarator.chat.core.id.Id

data class CreateGroupRequest(
    val userIds: List<Id>,
)
